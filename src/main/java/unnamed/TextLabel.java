/*
 * Draws a string with a digit sprite at data[31]+data[7]+data[9] across and
 * data[32]+data[8]+data[10] down. tick clips to computeClipRect's rectangle when an ancestor
 * overflows, and resets the clip to the full screen afterwards. duplicate copies the data through
 * copyData and copyTo, then the label fields, and shares the sprite reference.
 */
package unnamed;

public final class TextLabel extends GameObject implements Tickable {
	public boolean showSign;
	public String text;
	public Sprite digitSprite;
	public int number;
	public int spacing;
	public int anchor;
	public int positiveFrame;
	public int negativeFrame;

	public TextLabel(ScriptSession vm, int dataHandle, int[] data, String name)
	{
		super(vm, data, name);
	}
	public final GameObject duplicate(ScriptSession vm)
	{
		TextLabel copy = new TextLabel(vm, 0, copyData(), name);
		copyTo(copy);
		copy.digitSprite = this.digitSprite;
		copy.text=this.text;
		copy.number=this.number;
		copy.positiveFrame = this.positiveFrame;
		copy.negativeFrame = this.negativeFrame;
		copy.spacing=this.spacing;
		copy.anchor=this.anchor;
		copy.showSign=this.showSign;
		return copy;
	}
	public final void tick()
	{
		if(this.hasOverflowingAncestor())
		{
			this.computeClipRect(clipRect);
			RequestTask.graphics.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
		}
		
		// Nothing is drawn unless both the sprite and the text are set; the clip is still reset
		// afterwards.
		if (digitSprite != null && text != null)
		{
			// The sign of number decides whether positiveFrame or negativeFrame is the base frame.
			if (number >= 0) {
				GameUtil.drawSpriteText(RequestTask.graphics, digitSprite,positiveFrame,text,data[31] + data[7] +data[9], data[32] + data[8] + data[10], spacing, anchor);
			}
			else
			{
				GameUtil.drawSpriteText(RequestTask.graphics, digitSprite,negativeFrame,text,data[31] + data[7] + data[9], data[32] + data[8] + data[10], spacing, anchor);
			}
		}
		RequestTask.graphics.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
	}
}
