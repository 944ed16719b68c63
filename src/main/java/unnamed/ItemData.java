package unnamed;

/**
 * One overlay element of EventHub. type picks how it is painted; style is, by type, a font index
 * into EventHub's fonts, a colour or a sprite id; transform is the sprite transform (the glyph
 * spacing for sprite text). An element made from a group template links to it in template.
 */
final class ItemData {
	ItemData template;
	int id;
	public byte type;
	public int layer;
	public byte transform;
	public byte anchor;
	public short x;
	public short y;
	public short width;
	public short height;
	public int style;
	public int value;
	public Object payload;
	public Object extra;
	public Object badge;
	public int step;
	public int changedAt;
	public boolean visible = false;

	public ItemData(int id, byte type) {
		this.id = id;
		this.type = type;
	}
}
