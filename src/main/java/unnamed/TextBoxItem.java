package unnamed;

/**
 * Drawing command of kind 4: a box holding lines of text, drawn at posX, posY.
 */
final class TextBoxItem extends DrawItem {
	public String[] lines;

	/**
	 * Keeps the caller's array itself, so later changes to it reach this item.
	 */
	public TextBoxItem(String[] lines, int x, int y) {
		kind = 4;
		this.lines = lines;
		posX = x;
		posY = y;
	}
}
