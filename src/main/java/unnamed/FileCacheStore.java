/*
 * Backs the cache's storage hooks with GameUtil record-store calls, each hook passing its store
 * name straight through. Records are added, read and deleted by record id, and the index blob is
 * read and written as the record tagged 0 in its own store.
 */
package unnamed;

public final class FileCacheStore extends CacheStore {

	public FileCacheStore(byte slotCount, int slotSize, String prefix, boolean deleteReplaced) {
		super(slotCount, slotSize, prefix, deleteReplaced);
	}

	protected final void deleteRecord(String slot, int recordId) {
		GameUtil.deleteRecord(slot, recordId);
	}

	protected final void deleteStore(String slot) {
		GameUtil.deleteRecordStore(slot);
	}

	protected final byte[] readRecord(String slot, int recordId) {
		return GameUtil.readRecord(slot, recordId);
	}

	protected final int writeRecord(String slot, byte[] data) {
		return GameUtil.addRecord(slot, data);
	}

	protected final byte[] readIndex(String slot) {
		return GameUtil.readTaggedRecord(slot, (byte) 0);
	}

	protected final void writeIndex(String slot, byte[] data) {
		GameUtil.writeTaggedRecord(slot, data, (byte) 0);
	}
}
