/*
 * Keeps named byte records in a fixed set of size-capped slot stores, with an index store mapping
 * each name to slot, record id and revision. Subclasses do the storage calls through the abstract
 * hooks, while this class picks slots and tracks, per slot, the bytes written and the bytes still
 * indexed. load must run before the index is used, and save writes it back after put changes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class CacheStore {

	private byte slotCount;
	private int slotSize;

	private Hashtable index;

	private String[] slotNames;

	private String infoName;

	private int[] slotUsed;// bytes written to each slot store, stale records included
	private int[] slotLive;// bytes of each slot's records that the index still names

	/**
	 * When false, a replaced record stays in its store and in the used count as stale space until
	 * its slot is wiped.
	 */
	private boolean deleteReplaced;
	private boolean dirty;

	public CacheStore(byte slotCount, int slotSize, String prefix, boolean deleteReplaced) {
		this.slotCount = slotCount;
		this.slotSize = slotSize;
		this.deleteReplaced = deleteReplaced;
		this.dirty = false;
		this.index = new Hashtable();
		this.slotNames = new String[slotCount];
		this.infoName = new StringBuffer().append(prefix).append("info").toString();
		this.slotUsed = new int[slotCount];
		this.slotLive = new int[slotCount];
		// Suffix width matches the number of digits in slotCount, so with 12 slots the names end
		// in 01 through 12.
		int suffixDigits = String.valueOf(slotCount).length();
		for (int j = 0; j < slotCount; j++) {
			this.slotNames[j] = prefix;
			this.slotUsed[j] = 0;
			this.slotLive[j] = 0;
			String digits = new StringBuffer().append("0000").append(j + 1).toString();
			this.slotNames[j] = new StringBuffer().append(this.slotNames[j]).append(digits.substring(digits.length() - suffixDigits)).toString();
		}
	}

	/**
	 * Leaves the in-memory index and counters as they are.
	 */
	public final synchronized void deleteAll() {
		GameUtil.deleteRecordStore(this.infoName);
		for (int j = 0; j < this.slotCount; j++) GameUtil.deleteRecordStore(this.slotNames[j]);
	}

	public final synchronized boolean load() {
		boolean fresh = false;
		this.index.clear();
		// Cleared first, so a missing or rejected index leaves an empty store in memory.
		for (int j = 0; j < this.slotCount; j++) { this.slotUsed[j] = 0; this.slotLive[j] = 0; }
		byte[] data = this.readIndex(this.infoName);
		if (data != null) {
			// The first four bytes must equal the blob length that save wrote; a mismatch deletes
			// every store and returns false.
			if ((int) DataPacket.readBigEndian(data, 0, 4) != data.length) this.deleteAll(); else {
				ByteArrayInputStream bis = new ByteArrayInputStream(data, 4, data.length - 4);
				DataInputStream in = new DataInputStream(bis);
				// A read error stops parsing and keeps the entries already added.
				try {
					String version = GameUtil.readUtf(in);

					// Only a change of version tag wipes the stores and returns true.
					if (!GameConfig.getVersionTag().equals(version)) {
						GameUtil.deleteRecordStore(this.infoName);
						for (int j = 0; j < this.slotCount; j++) GameUtil.deleteRecordStore(this.slotNames[j]);
						fresh = true;
					} else {
						for (int j = 0; j < this.slotCount; j++) {
							this.slotUsed[j] = in.readInt();
							this.slotLive[j] = in.readInt();
						}
						int n = in.readInt();
						for (int x = 0; x < n; x++) {
							IndexEntry e = new IndexEntry();
							e.name = GameUtil.readUtf(in);
							e.slot = in.readByte();
							e.offset = in.readInt();
							e.revision = in.readInt();
							this.index.put(e.name, e);
						}
					}
				} catch (Exception e) {} finally {
					try { in.close(); } catch (Exception e) {}
				}
			}
		}
		this.dirty = false;
		return fresh;
	}

	/**
	 * Writes the fields behind a length prefix, in the order load reads them; the invalid flag is
	 * not written.
	 */
	public final synchronized void save(boolean force) {
		if (!this.dirty) return;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeUTF(GameConfig.getVersionTag());
			for (int j = 0; j < this.slotCount; j++) {
				out.writeInt(this.slotUsed[j]);
				out.writeInt(this.slotLive[j]);
			}
			out.writeInt(this.index.size());
			Enumeration en = this.index.elements();
			while (en.hasMoreElements()) {
				IndexEntry e = (IndexEntry) en.nextElement();
				out.writeUTF(e.name);
				out.writeByte(e.slot);
				out.writeInt(e.offset);
				out.writeInt(e.revision);
			}
			byte[] payload = bos.toByteArray();
			byte[] blob = new byte[payload.length + 4];
			System.arraycopy(payload, 0, blob, 4, payload.length);
			// The prefix counts itself: a 50-byte payload gives a 54-byte blob prefixed with 54.
			DataPacket.writeBigEndian(blob.length, blob, 0, 4);
			this.writeIndex(this.infoName, blob);
		} catch (Exception e) {} finally {
			try { out.close(); } catch (Exception e) {}
		}
		this.dirty = false;
	}

	public final synchronized void put(String name, byte[] data, int revision) {
		// Data over slotSize is dropped, leaving the index unchanged.
		if (data.length > this.slotSize) return;
		IndexEntry e;
		if ((e = (IndexEntry) this.index.get(name)) != null) {
			// The old record's length comes off live, and off used when that record is deleted.
			byte[] old = this.readRecord(this.slotNames[e.slot], e.offset);
			// An unreadable replaced record counts as zero bytes.
			int oldLength = old == null ? 0 : old.length;
			this.slotLive[e.slot] -= oldLength;
			if (this.deleteReplaced) {
				this.slotUsed[e.slot] -= oldLength;
				this.deleteRecord(this.slotNames[e.slot], e.offset);
			}
		} else {
			e = new IndexEntry();
			e.name = name;
		}

		// first slot that still has room for the data, or -1
		byte target = -1;
		// First fit: with slotSize 1000, used counts 900 and 400, and 300 bytes of data, slot 0
		// would reach 1200, so slot 1 is taken.
		for (int j = 0; j < this.slotCount; j++) {
			if (this.slotUsed[j] + data.length <= this.slotSize) {
				target = (byte) j;
				break;
			}
		}
		e.slot = target;
		e.revision = revision;
		e.invalid = false;

		// No slot has room: the slot with the most used minus live space is wiped and all its
		// entries dropped, including possibly the entry being replaced.
		if (e.slot < 0) {

			// reclaim the slot with the most space held by stale records
			byte victim = 0;
			// Starting at zero means slot 0 is wiped when no slot has stale bytes. Used 1000 and
			// 950 with live 600 and 900 give stale 400 and 50, so slot 0 is wiped.
			int most = 0;
			for (int j = 0; j < this.slotCount; j++) {
				if (this.slotUsed[j] - this.slotLive[j] > most) {
					most = this.slotUsed[j] - this.slotLive[j];
					victim = (byte) j;
				}
			}
			e.slot = victim;

			this.deleteStore(this.slotNames[e.slot]);

			byte slot = e.slot;
			// Entries of the wiped slot are dropped, as their record ids no longer exist.
			Hashtable kept = new Hashtable();

			Enumeration en = this.index.elements();
			while (en.hasMoreElements()) {
				IndexEntry k;
				if ((k = (IndexEntry) en.nextElement()).slot != slot) kept.put(k.name, k);
			}
			this.index = kept;
			this.slotUsed[slot] = 0;
			this.slotLive[slot] = 0;
		}

		this.slotUsed[e.slot] += data.length;
		this.slotLive[e.slot] += data.length;

		e.offset = this.writeRecord(this.slotNames[e.slot], data);

		// A negative record id from the store drops the entry from the index and its counted length.
		if (e.offset >= 0) this.index.put(name, e); else {
			this.index.remove(name);
			this.slotUsed[e.slot] -= data.length;
			this.slotLive[e.slot] -= data.length;
		}

		this.dirty = true;
	}

	/**
	 * A missing, invalidated or unreadable entry falls back to the bundled resource of the same
	 * name.
	 */
	public final synchronized byte[] get(String name) {
		byte[] data = null;
		IndexEntry e;
		if ((e = (IndexEntry) this.index.get(name)) != null && !e.invalid) data = this.readRecord(this.slotNames[e.slot], e.offset);
		if (data == null) data = GameConfig.resources.read(name);
		return data;
	}

	/**
	 * Reads the index again, so a version tag changed since the last load wipes the stores.
	 */
	public final void refresh() {
		this.load();
	}

	public final Vector keys() {
		Vector v = new Vector();
		Enumeration en = this.index.keys();
		while (en.hasMoreElements()) v.addElement(en.nextElement());
		return v;
	}

	public final int getRevision(String name) {
		IndexEntry e;
		if ((e = (IndexEntry) this.index.get(name)) != null) return e.revision;
		return 0;
	}

	/**
	 * Affects only memory: dirty is not set, and contains still reports the name.
	 */
	public final void invalidate(String name) {
		IndexEntry e;
		if ((e = (IndexEntry) this.index.get(name)) != null) e.invalid = true;
	}

	public final boolean contains(String name) {
		return this.index.get(name) != null;
	}

	public final void reset() {
		GameUtil.deleteRecordStore(this.infoName);
		for (int j = 0; j < this.slotCount; j++) GameUtil.deleteRecordStore(this.slotNames[j]);
		this.load();
	}

	protected abstract byte[] readIndex(String id);

	protected abstract void writeIndex(String id, byte[] data);

	protected abstract byte[] readRecord(String id, int recordId);

	/**
	 * put treats a negative returned id as a failed write.
	 */
	protected abstract int writeRecord(String id, byte[] data);

	protected abstract void deleteRecord(String id, int recordId);

	protected abstract void deleteStore(String id);
}
