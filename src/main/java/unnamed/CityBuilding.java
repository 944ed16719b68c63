package unnamed;

public final class CityBuilding extends GameObject implements Tickable {
	public int overlayImage;
	public boolean showOverlay;
	public int level;
	public int frameIndex;
	public Sprite sprite;
	public int spriteAngle;
	public int spriteFrame;
	public Sprite labelSprite;
	public int labelColor;
	public int labelAlign;
	public int labelOffsetX;
	public int labelOffsetY;
	public int[] data2;

	public CityBuilding(ScriptSession vm, int para, int[] layout, String name)
	{
		super(vm, layout, name);
	}
	public final GameObject duplicate(ScriptSession vm)
	{
		// The sprite and label sprite references are shared with the copy. Only data2 gets a new
		// array, so changing it on one building leaves the other unchanged.
		CityBuilding copy = new CityBuilding(vm, 0, copyData(), name);
		copyTo(copy);
		if(data2!=null)
		{
			copy.data2=new int[data2.length];
			System.arraycopy(data2, 0,copy.data2,0,copy.data2.length);
		}
		copy.sprite = sprite;
		copy.frameIndex = this.frameIndex;
		copy.spriteFrame=this.spriteFrame;
		copy.spriteAngle=this.spriteAngle;
		copy.labelSprite=this.labelSprite;
		copy.labelColor=this.labelColor;
		copy.labelAlign=this.labelAlign;
		copy.labelOffsetX=this.labelOffsetX;
		copy.labelOffsetY=this.labelOffsetY;
		copy.level=this.level;
		copy.overlayImage=this.overlayImage;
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

		if(data2!=null)
			GameUtil.drawNestedRects(RequestTask.graphics, data[31]+data[7], data[32]+data[8], data[5], data[6],data2);
		if (sprite != null && frameIndex >= 0) 
		{
			// The sprite is centred in the box, e.g. x 10 and width 40 give 30.
			sprite.drawTransformedAnchored(RequestTask.graphics, frameIndex,  data[31]+data[7] + data[5] / 2,  data[32]+data[8] +  data[6] / 2, spriteFrame, spriteAngle);
		}
		// The level number is drawn only for a positive level, inset from the bottom-right corner
		// by the label offsets.
		if (labelSprite != null && labelColor >= 0 && level > 0)
		{
			GameUtil.drawSpriteText(RequestTask.graphics, labelSprite, labelColor, new Integer(level).toString(), data[31]+data[7] + data[5] - labelOffsetX, data[32]+data[8] + data[6] - labelOffsetY, labelAlign, 40);
		}
		if (this.showOverlay)
		{
			GameUtil.fillAlphaRect(RequestTask.graphics, overlayImage, data[31]+data[7], data[32]+data[8],  data[5],data[6]);
		}
		RequestTask.graphics.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
	}

}
