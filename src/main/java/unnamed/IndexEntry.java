package unnamed;

/**
 * One row of the CacheStore index: where a named entry lives and which revision it holds.
 */
final class IndexEntry {

	public String name;

	/**
	 * Selects the record store that offset is read from.
	 */
	public byte slot;

	public int offset;// record id in the slot store

	public int revision;

	public boolean invalid;
}
