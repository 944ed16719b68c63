package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RenderItem {
	public byte kind;
	public String text;
	public int number;
	public int colorIndex;
	public int riseHeight;
	public int lifetime;
	public int layer;
	public int age;
	public int delay;
	public boolean phased;
	public int driftX;
	public int riseTicks;
	public int riseStep;
	public int holdTicks;
	public int lateRiseStep;
	public long timestamp;

	private int cachedNumber = Integer.MAX_VALUE;
	private int[] cachedDigits = new int[0];

	/**
	 * Kind 0 draws the number as digits, recomputing them only when it changes; kinds 1 and 2 draw
	 * text, differing by the last flag. The drawing is raised by riseHeight * percent / 100.
	 */
	public final void draw(Graphics g, int x, int y, int number, int riseHeight, int percent, int age) {
		switch (kind) {
		case 0:
			if (cachedNumber != number) {
				cachedDigits = GameUtil.toDigitArray(number);
				cachedNumber = number;
			}
			GameUtil.drawIconRow(g, x, y, cachedDigits, colorIndex, riseHeight, percent);
			return;
		case 1:
			GameUtil.drawAlignedText(g, x, y, text, colorIndex, riseHeight, percent, false);
			return;
		case 2:
			GameUtil.drawAlignedText(g, x, y, text, colorIndex, riseHeight, percent, true);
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
