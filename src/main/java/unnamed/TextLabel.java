package unnamed;

public final class TextLabel extends GameObject implements Tickable {
	public boolean visible3;
	public String text;
	public Sprite font2;
	public int textMode;
	public int textColor;
	public int textAlign;
	public int textX;
	public int textY;

	public TextLabel(ScriptSession vm, int para, int[] layout, String name)
	{
		super(vm, layout, name);
	}
	/**
	 * The font reference is shared with the copy.
	 */
	public final GameObject duplicate(ScriptSession vm)
	{
		TextLabel copy = new TextLabel(vm, 0, copyData(), name);
		copyTo(copy);
		copy.font2 = this.font2;
		copy.text=this.text;
		copy.textMode=this.textMode;
		copy.textX = this.textX;
		copy.textY = this.textY;
		copy.textColor=this.textColor;
		copy.textAlign=this.textAlign;
		copy.visible3=this.visible3;
		return copy;
	}
	/**
	 * The text sits at the origin plus data[7]/[8] plus data[9]/[10]. The clip is reset to the
	 * full screen afterwards.
	 */
	public final void tick()
	{
		if(this.hasOverflowingAncestor())
		{
			this.computeClipRect(clipRect);
			RequestTask.graphics.setClip(clipRect[0],clipRect[1],clipRect[2],clipRect[3]);
		}
		
		if (font2 != null && text != null)
		{
			// The sign of textMode decides whether textX or textY is passed to drawSpriteText.
			if (textMode >= 0) {
				GameUtil.drawSpriteText(RequestTask.graphics, font2,textX,text,data[31] + data[7] +data[9], data[32] + data[8] + data[10], textColor, textAlign);
			}
			else
			{
				GameUtil.drawSpriteText(RequestTask.graphics, font2,textY,text,data[31] + data[7] + data[9], data[32] + data[8] + data[10], textColor, textAlign);
			}
		}
		RequestTask.graphics.setClip(0,0,GameConfig.screenWidth,GameConfig.screenHeight);
	}
}
