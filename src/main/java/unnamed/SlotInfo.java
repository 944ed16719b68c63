package unnamed;

/**
 * Plain field holder for one Host request.
 */
final class SlotInfo {

	public byte kind;

	public boolean enabled;

	public int count;

	public String label;

	public byte[] data;

	public Sprite sprite;

	public Object payload;

	public int slot;

	SlotInfo() {}
}
