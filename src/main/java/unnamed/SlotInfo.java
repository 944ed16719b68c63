package unnamed;

/**
 * Plain field holder; the private constructor means only code inside this class can create one.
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

	private SlotInfo() {}
}
