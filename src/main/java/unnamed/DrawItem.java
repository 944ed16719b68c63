/*
 * One queued draw command: kind chooses how payload is rendered at posX and posY. Kind 0 draws
 * text, plain or outlined. Kind 1 draws a RenderItem whose offset depends on its age phase. Kind 2
 * draws a SpriteAnimation, and kind 3 draws a Sprite. Kind 4 draws a text box and needs the item
 * itself to be a TextBoxItem.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class DrawItem {
	public int kind;

	public Object payload;

	public int posX;

	public int posY;

	public int color;

	public int anchor;

	public int outlineColor;

	public boolean outlined;

	public final void draw(Graphics g) {
		switch (kind) {
			case 0:
				if(outlined){
					GameUtil.drawOutlinedString(g,(String)payload,posX,posY,color,outlineColor,anchor);
				}else{
					g.setColor(color);
					GameUtil.drawText(g, (String)payload, posX, posY, anchor);
				}
				break;
			case 1:
				// Phased items move posX and posY in place, so drawing the same item twice
				// adds the shift again.
				RenderItem item=(RenderItem) payload;
				if(item.phased){
					// Example in the rise phase: with riseStep 2, age 3 and driftX 1, posX gains 6
					// and posY loses 6. The hold phase freezes the shift at riseTicks, and the
					// late phase keeps rising by lateRiseStep for each tick past riseTicks plus
					// holdTicks.
					if(item.age<=item.riseTicks){
						posX+=item.riseStep*item.age*item.driftX;
						posY-=item.riseStep*item.age;
						item.draw(g,posX,posY,item.number,0,0,0);
					}else if(item.age-item.riseTicks<item.holdTicks){
						posX+=item.riseStep*item.riseTicks*item.driftX;
						posY-=item.riseStep*item.riseTicks;
						item.draw(g,posX,posY,item.number,0,0,0);
					}else{
						int lateTicks=item.age-item.riseTicks-item.holdTicks;
						posX+=item.riseStep*item.riseTicks*item.driftX;
						posY-=item.riseStep*item.riseTicks;
						posY-=item.lateRiseStep*lateTicks;
						item.draw(g,posX,posY,item.number,0,0,0);
					}
					
				}else{
					// Divides by lifetime, so a lifetime of zero throws here.
					item.draw(g, posX, posY, item.number, item.riseHeight, item.age * 100/ item.lifetime, item.age - 1);
				}
				break;
			case 2:
				((SpriteAnimation) payload).draw(g, posX, posY);
				break;
			case 3:
				Sprite spr = (Sprite) payload;
				// The color field is passed as the second argument of drawTransformedAnchored.
				spr.drawTransformedAnchored(g, color, posX, posY, 0, anchor);
				break;
			case 4:
				// Casts this item itself, so kind 4 on anything but a TextBoxItem throws
				// ClassCastException.
				TextBoxItem tb=(TextBoxItem)this;
				GameUtil.drawTextBox(g, tb.posX, tb.posY, tb.lines, WorldMap.defaultTileSet);
				break;
		}
	}
}
