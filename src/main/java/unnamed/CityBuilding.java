package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CityBuilding extends GameObject implements Tickable {
	public int overlayColor;
	public boolean showOverlay;
	public int level;
	public int frameIndex;
	public Sprite sprite;
	public int spriteAnchor;
	public int spriteTransform;
	public Sprite labelSprite;
	public int labelBaseFrame;
	public int labelSpacing;
	public int labelOffsetX;
	public int labelOffsetY;
	public int[] background;

	public CityBuilding(ScriptSession vm, int dataHandle, int[] data, String name)
	{
		super(vm, data, name);
	}
	public final GameObject duplicate(ScriptSession vm)
	{
		// The sprite and label sprite references are shared with the copy. Only background gets a
		// new array, so changing it on one building leaves the other unchanged.
		CityBuilding copy = new CityBuilding(vm, 0, copyData(), name);
		copyTo(copy);
		if(background!=null)
		{
			copy.background=new int[background.length];
			System.arraycopy(background, 0,copy.background,0,copy.background.length);
		}
		copy.sprite = sprite;
		copy.frameIndex = this.frameIndex;
		copy.spriteTransform=this.spriteTransform;
		copy.spriteAnchor=this.spriteAnchor;
		copy.labelSprite=this.labelSprite;
		copy.labelBaseFrame=this.labelBaseFrame;
		copy.labelSpacing=this.labelSpacing;
		copy.labelOffsetX=this.labelOffsetX;
		copy.labelOffsetY=this.labelOffsetY;
		copy.level=this.level;
		copy.overlayColor=this.overlayColor;
		copy.showOverlay=this.showOverlay;
		return copy;
	}	   
	/**
	 * A negative index means no frame: sizes stay as they are and tick draws no sprite. A
	 * non-negative index needs sprite to be set.
	 */
	public final  void setFrameIndex(int index)
	{
		frameIndex  = index;
		if (frameIndex >= 0) 
		{
			data[14] = sprite.getFrameWidth(frameIndex);
			data[16] = sprite.getFrameHeight(frameIndex);
			// The frame size is copied into the box size only while the width is 0, so a width set
			// earlier is kept.
			if (data[5] == 0)
			{
				data[5] = data[14];
				data[6] = data[16];
			}
		}
	}
	/**
	 * Draw order is nested rects, the centred sprite, the level label, then the overlay. The clip
	 * is reset to the full screen at the end, so the clip of an overflowing container only affects this object.
	 */
	public final void tick() {
		if(this.hasOverflowingAncestor())
		{
			this.computeClipRect(clipRect);
			RequestTask.graphics.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
		}

		if(background!=null)
			GameUtil.drawNestedRects(RequestTask.graphics, data[31]+data[7], data[32]+data[8], data[5], data[6],background);
		if (sprite != null && frameIndex >= 0) 
		{
			// The sprite is centred in the box, e.g. x 10 and width 40 give 30.
			sprite.drawTransformedAnchored(RequestTask.graphics, frameIndex,  data[31]+data[7] + data[5] / 2,  data[32]+data[8] +  data[6] / 2, spriteTransform, spriteAnchor);
		}
		// The level number is drawn only for a positive level, inset from the bottom-right corner
		// by the label offsets.
		if (labelSprite != null && labelBaseFrame >= 0 && level > 0)
		{
			GameUtil.drawSpriteText(RequestTask.graphics, labelSprite, labelBaseFrame, new Integer(level).toString(), data[31]+data[7] + data[5] - labelOffsetX, data[32]+data[8] + data[6] - labelOffsetY, labelSpacing, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (this.showOverlay)
		{
			GameUtil.fillAlphaRect(RequestTask.graphics, overlayColor, data[31]+data[7], data[32]+data[8],  data[5],data[6]);
		}
		RequestTask.graphics.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
	}

}
