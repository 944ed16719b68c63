package unnamed;

/**
 * Linked-list node; nextNode chains entries.
 */
final class ItemData {
	ItemData nextNode;
	int kind;
	public byte flags;
	public int count;
	public byte level;
	public byte tier;
	public short width;
	public short height;
	public short offsetX;
	public short offsetY;
	public int cost;
	public int value;
	public Object payload;
	public Object icon;
	public Object label;
	public int startTick;
	public int endTick;
	public boolean dirty = false;

	public ItemData(int kind, byte flags) {
		this.kind = kind;
		this.flags = flags;
	}
}
