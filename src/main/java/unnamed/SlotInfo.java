package unnamed;

/**
 * Plain field holder for one Host request.
 */
final class SlotInfo {

	public byte kind;

	public boolean done;

	public int id;

	public String label;

	public byte[] data;

	public Sprite sprite;

	public CacheStore callback;// kinds 110 and 111 run on it

	public int argument;// kind 110: the revision; kind 111: 1 to force the save

	SlotInfo() {}
}
