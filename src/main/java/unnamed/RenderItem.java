package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RenderItem {
	public byte kind;
	public String text;
	public int fontSize;
	public int colorIndex;
	public int anchor;
	public int offsetX;
	public int offsetY;
	public int clipX;
	public int clipY;
	public boolean underlined;
	public int color;
	public int alpha;
	public int lineSpacing;
	public int maxWidth;
	public int scale;
	public long timestamp;

	private int cachedHeight = Integer.MAX_VALUE;
	private int[] cachedRows = new int[0];

	/**
	 * Kind 0 draws the number as digits, recomputing them only when it changes; kinds 1 and 2 draw
	 * text, differing by the last flag.
	 */
	public final void draw(Graphics g, int x, int y, int number, int kerning, int lineSpacing, int maxWidth) {
		switch (kind) {
		case 0:
			if (cachedHeight != number) {
				cachedRows = GameUtil.toDigitArray(number);
				cachedHeight = number;
			}
			GameUtil.drawIconRow(g, x, y, cachedRows, colorIndex, kerning, lineSpacing);
			return;
		case 1:
			GameUtil.drawAlignedText(g, x, y, text, colorIndex, kerning, lineSpacing, false);
			return;
		case 2:
			GameUtil.drawAlignedText(g, x, y, text, colorIndex, kerning, lineSpacing, true);
			return;
		}
	}

	/**
	 * Throws on a non-RenderItem and never matches kind 0 or null text.
	 */
	public final boolean equals(Object obj) {
		RenderItem other = (RenderItem) obj;
		if (other.kind == 0 || kind != other.kind
				|| text == null || !text.equals(other.text)
				|| colorIndex != other.colorIndex) {
			return false;
		}
		return true;
	}
}
