package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One queued drawing command; kind chooses the payload type: 0 text, 1 render item, 2 animation, 3
 * sprite, 4 text box.
 */
class DrawItem {
	public int kind;

	public Object payload;

	public int posX;

	public int posY;

	public int color;

	public int anchor;

	public int extent;

	public boolean clipped;

	public final void draw(Graphics g) {
		switch (kind) {
			case 0:
				if(clipped){
					GameUtil.drawOutlinedString(g,(String)payload,posX,posY,color,extent,anchor);
				}else{
					g.setColor(color);
					GameUtil.drawText(g, (String)payload, posX, posY, anchor);
				}
				break;
			case 1:
				// Underlined items move posX and posY in place, so drawing the same item twice
				// adds the shift again.
				RenderItem tmp=((RenderItem) payload);
				if(tmp.underlined){
					if(tmp.clipX<=tmp.alpha){
						posX+=tmp.lineSpacing*tmp.clipX*tmp.color;
						posY-=tmp.lineSpacing*tmp.clipX;
						tmp.draw(g,posX,posY,tmp.fontSize,0,0,0);
					}else if(tmp.clipX-tmp.alpha<tmp.maxWidth){
						posX+=tmp.lineSpacing*tmp.alpha*tmp.color;
						posY-=tmp.lineSpacing*tmp.alpha;
						tmp.draw(g,posX,posY,tmp.fontSize,0,0,0);
					}else{
						int ch2=tmp.clipX-tmp.alpha-tmp.maxWidth;
						posX+=tmp.lineSpacing*tmp.alpha*tmp.color;
						posY-=tmp.lineSpacing*tmp.alpha;
						posY-=tmp.scale*ch2;
						tmp.draw(g,posX,posY,tmp.fontSize,0,0,0);
					}
					
				}else{
					// Divides by offsetX, so an offsetX of zero throws here.
					tmp.draw(g, posX, posY, tmp.fontSize, tmp.anchor, tmp.clipX * 100/ tmp.offsetX, tmp.clipX - 1);
				}
				break;
			case 2:
				((SpriteAnimation) payload).draw(g, posX, posY);
				break;
			case 3:
				Sprite spr = (Sprite) payload;
				spr.drawTransformedAnchored(g, color, posX, posY, 0, anchor);
				break;
			case 4:
				// Kind 4 must only be set on a TextBoxItem, or this cast throws.
				TextBoxItem tb=(TextBoxItem)this;
				GameUtil.drawTextBox(g, tb.posX, tb.posY, tb.lines, WorldMap.defaultTileSet);
				break;
		}
	}
}
