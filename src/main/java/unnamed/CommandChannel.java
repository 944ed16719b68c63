package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;

public final class CommandChannel implements CommandListener {
	private static byte[] kindTable = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0,
			0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3, 3, 4, 1, 1,
			5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5,
			5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5 };
	private static byte[] deltaTable = { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0,
			0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1,
			1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2, 2, 2, 0, 1, 2,
			-1, 0 };
	public static final Hashtable cache = new Hashtable();

	private static int frameMarker = 1;
	private byte formatVersion = 0;
	private short argCountLimit;
	private short counter;
	private int[] heap;
	private int[] globalValues;
	private int lastIndex;
	private int base;
	private int currentMethod;
	private int callDepth;
	private int entryOffset;
	private int argCount;
	private Object[] arrays;
	private short[] freeLinks;
	private int freeHead;
	private int nextFree;
	private int capacity;
	private String[] atomNames;
	private byte[] bytecode;
	private int[] code;
	private Hashtable nameIndex;
	protected String[] dependencies;
	private CommandChannel[] modules;
	private int lineGap = 5;
	protected boolean interruptRequested;
	private int[] localVars;
	private int codeOffset;
	private boolean dirty;
	private boolean busy;
	private Object host;
	private byte ownerKind;
	private int[] args = new int[20];
	private String lastCommandLabel;

	public CommandChannel(Object host) {
		this.host = host;
		if (host instanceof KeyValueStore) {
			// 1 marks a KeyValueStore host, 2 a DeviceService host, and 0 anything else.
			ownerKind = 1;
		} else if (host instanceof DeviceService) {
			ownerKind = 2;
		} else {
			ownerKind = 0;
		}
	}

	public final void setLastValue(int value) {
		dirty = true;
		if (localVars != null)
			localVars[localVars.length - 1] = value;
	}

	private int[] saveState() {
		// The layout is five header ints followed by globals 0..lastIndex. restoreState recovers
		// lastIndex as length minus 6.
		int[] state = new int[lastIndex + 6];
		state[0] = base;
		state[1] = currentMethod;
		state[2] = entryOffset;
		state[3] = argCount;
		state[4] = callDepth;
		if (lastIndex >= 0)
			System.arraycopy(globalValues, 0, state, 5, lastIndex + 1);
		return state;
	}

	private void restoreState(int[] state) {
		base = state[0];
		currentMethod = state[1];
		entryOffset = state[2];
		argCount = state[3];
		callDepth = state[4];
		// Each code table entry takes three ints, so this is the offset of entry argCount.
		codeOffset = (argCount * 3);
		lastIndex = state.length - 6;
		if (lastIndex >= 0)
			System.arraycopy(state, 5, globalValues, 0, lastIndex + 1);
	}

	public final void load(byte[] data) {
		parse(data);
		lastIndex = -1;
		base = -1;
		entryOffset = 0;
		argCount = 0;
		if (argCountLimit == 0) {
			int size = 128;
			capacity = 32;
			if (host != null && host instanceof DeviceService) {
				size = 10;
				capacity = 8;
			}
			arrays = new Object[size];
			freeLinks = new short[size];
			// Builds the initial chain from capacity-1 through size-1, with the last slot wrapping
			// back to capacity-1. For size 128 and capacity 32 that is 31, 32, ..., 127, 31.
			for (int i = capacity - 1; i < size - 1; i++)
				freeLinks[i] = (short) (i + 1);
			freeLinks[size - 1] = (short) (capacity - 1);
			freeHead = capacity - 1;
		}
	}

	public final void linkModules() {
		modules = new CommandChannel[dependencies.length + 1];
		// Slot 0 is this channel, so dependency modules start at index 1, as resolve expects.
		modules[0] = this;
		for (int i = 0; i < dependencies.length; i++) {
			modules[i + 1] = ModuleRegistry.findByName(dependencies[i]).getVm();
		}
	}

	public final void parse(byte[] data) {
		try {
			DataInputStream stream;
			int magic;
			if ((magic = (stream = new DataInputStream(new ByteArrayInputStream(
					data))).readInt()) != 1162300416
					&& magic != 1162300417)
				throw new IOException("Invalid ETF file!");
			// The low byte of the magic number selects the format. Only version 1 carries the name
			// index and the dependency list.
			formatVersion = (byte) magic;
			argCountLimit = stream.readShort();
			counter = stream.readShort();
			stream.skip(4);
			short heapSize = stream.readShort();
			short globalSize = stream.readShort();
			GameUtil.readCompactString(stream);
			GameUtil.readCompactString(stream);
			stream.readInt();
			short tag;
			String[] names;
			if ((tag = stream.readShort()) == 21332) {
				short count;
				if ((count = stream.readShort()) <= 0)
					throw new IOException("Invalid ETF file!");
				names = new String[count];
				short remaining = stream.readShort();
				short index = 0;
				while (remaining > 0) {
					String str;
					// A compact string takes 1 + 2*length bytes below length 128 and 2 + 2*length
					// bytes otherwise. The declared byte total must reach exactly zero.
					if ((str = GameUtil.readCompactString(stream)).length() < 128)
						remaining -= (1 + 2 * str.length());
					else
						remaining -= (2 + 2 * str.length());
					if (index >= names.length)
						throw new IOException("Invalid ETF file!");
					names[index++] = str;
				}
				if (remaining != 0 || index != names.length)
					throw new IOException("Invalid ETF file!");
				tag = stream.readShort();
			} else {
				names = new String[0];
			}
			if (tag == 17236) {
				short count;
				if ((count = stream.readShort()) <= 0)
					throw new IOException("Invalid ETF file!");
				int[] codeTable = new int[count * 3];
				int bytesLeft = stream.readInt();
				if (bytesLeft < 0 || bytesLeft > data.length)
					throw new IOException("Invalid ETF file!");
				byte[] bytes = new byte[bytesLeft];
				int pos = 0;
				int out = 0;
				for (int i = 0; i < count; i++) {
					int nameLen = stream.readByte() & 0xff;
					bytesLeft--;
					stream.skip(nameLen);
					int left = bytesLeft - nameLen;
					int id = stream.readShort() & 0xffff;
					left -= 2;
					int len = stream.readInt();
					if (len < 0 || len > bytes.length - pos)
						throw new IOException("Invalid ETF file!");
					left -= 4;
					// Each entry is a triple: the name length and id packed together, then the
					// start and end offsets in bytes.
					codeTable[out] = (nameLen << 16 | id);
					codeTable[out + 1] = pos;
					stream.read(bytes, pos, len);
					codeTable[out + 2] = pos + len;
					pos += len;
					// Every entry uses 1 + nameLen + 2 + 4 + len of the declared total.
					bytesLeft = left - len;
					out += 3;
				}
				if (bytesLeft != 0)
					throw new IOException("Invalid ETF file!");
				if (formatVersion == 1) {
					short tag2;
					if ((tag2 = stream.readShort()) != 17218)
						throw new IOException("Invalid ETF file!");
					short nameCount;
					if ((nameCount = stream.readShort()) < 0)
						throw new IOException("Invalid ETF file!");
					nameIndex = new Hashtable();
					short nameBytes = stream.readShort();
					for (int i = 0; i < nameCount; i++) {
						String name;
						short after;
						if ((name = GameUtil.readCompactString(stream))
								.length() < 128)
							after = (short) (nameBytes - (1 + 2 * name.length()));
						else
							after = (short) (nameBytes - (2 + 2 * name.length()));
						short nameId = stream.readShort();
						nameBytes = (short) (after - 2);
						nameIndex.put(name, new Short(nameId));
					}
					if (nameBytes != 0)
						throw new IOException("Invalid ETF file!");
					// With argCountLimit 0 the size is added to the default of 5; otherwise it
					// replaces it.
					if (argCountLimit == 0)
						lineGap += nameIndex.size();
					else
						lineGap = nameIndex.size();
					short tag3;
					if ((tag3 = stream.readShort()) != 19522)
						throw new IOException("Invalid ETF file!");
					short dependencyCount;
					if ((dependencyCount = stream.readShort()) < 0)
						throw new IOException("Invalid ETF file!");
					dependencies = new String[dependencyCount];
					short depBytes = stream.readShort();
					for (int i = 0; i < dependencyCount; i++) {
						dependencies[i] = GameUtil.readCompactString(stream);
						if (dependencies[i].length() < 128)
							depBytes -= (1 + 2 * dependencies[i].length());
						else
							depBytes -= (2 + 2 * dependencies[i].length());
					}
					if (depBytes != 0)
						throw new IOException("Invalid ETF file!");
				}
				// Storage is only allocated when argCountLimit is 0. Otherwise existing arrays
				// stay as they are.
				if (argCountLimit == 0) {
					heap = new int[heapSize & 0xffff];
					globalValues = new int[globalSize & 0xffff];
				}
				atomNames = names;
				code = codeTable;
				bytecode = bytes;
			} else
				throw new IOException("Invalid ETF file!");
		} catch (Throwable thrown) {
			// Any failure, including malformed data, leaves parse through rethrow.
			throw rethrow(thrown);
		}
	}

	public final void release() {
		heap = null;
		globalValues = null;
		arrays = null;
		freeLinks = null;
		atomNames = null;
		code = null;
	}

	/**
	 * The free list is a circular chain through freeLinks with freeHead as its sentinel; when the
	 * sentinel points to itself no slot is free. The tables then grow by half, e.g. 128 to 192,
	 * with slots 128..191 chained and the last one linking back to the sentinel.
	 */
	private int allocSlot() {
		// If further allocation is impossible, then grow the arrays.
		if (freeLinks[freeHead] == freeHead) {
			int half = arrays.length / 2;
			Object[] grown = new Object[arrays.length + half];
			short[] links = new short[arrays.length + half];
			System.arraycopy(arrays, 0, grown, 0, arrays.length);
			System.arraycopy(freeLinks, 0, links, 0, arrays.length);
			for (int k = arrays.length; k < links.length; k++)
				links[k] = (short) (k + 1);
			links[links.length - 1] = freeLinks[freeHead];
			links[freeHead] = (short) arrays.length;
			arrays = grown;
			freeLinks = links;
		}
		int slot = (int) (freeLinks[freeHead] & 0xffff);
		freeLinks[freeHead] = freeLinks[slot];
		return slot;
	}

	protected final int getValue(int ref) {
		// A set top bit addresses the current frame in globalValues relative to base. Otherwise
		// the index is absolute in heap.
		if ((ref & 0x80000000) == 0)
			return heap[ref & 0x3fffffff];
		return globalValues[base + (ref & 0x3fffffff)];
	}

	protected final void setValue(int ref, int value) {
		if ((ref & 0x80000000) == 0) {
			heap[ref & 0x3fffffff] = value;
			// Writes to heap are mirrored into the DeviceService cache. Frame-relative writes are
			// not.
			if (ownerKind == 2) // host is a DeviceService
				GameUtil
						.storeEntry(((DeviceService) host).cache, ref, value);
		} else
			globalValues[base + (ref & 0x3fffffff)] = value;
	}

	private int readElement(int ref, int index) {
		int slot;
		int kind;
		// Reference-typed elements are not read here. An element reference is returned instead,
		// carrying the index in bits 12 and up plus flag 0x2000000, and resolve picks the element
		// later.
		if ((kind = (slot = ref) >> 26 & 0xf) > 3)
			return slot | (index << 12) | 0x2000000;
		Object arr = arrays[slot & 0xfff];
		switch (kind) {
		case 0:
			return ((boolean[]) arr)[index] ? 1 : 0;
		case 1:
			return ((byte[]) arr)[index];
		case 2:
			return ((short[]) arr)[index];
		case 3:
			return ((int[]) arr)[index];
		default:
			return 0;
		}
	}

	private void writeElement(int ref, int index, int value) {
		int slot = ref;
		int kind = ref >> 26 & 0xf;
		Object arr = arrays[slot & 0xfff];
		// If the element contains a reference, then resolve it.
		if (kind > 3) {
			((Object[]) arr)[index] = resolve(value);
			return;
		}
		switch (kind) {
		case 0:
			((boolean[]) arr)[index] = value != 0;
			return;
		case 1:
			((byte[]) arr)[index] = (byte) value;
			return;
		case 2:
			((short[]) arr)[index] = (short) value;
			return;
		case 3:
			((int[]) arr)[index] = value;
			return;
		}
	}

	public final Object resolve(int ref) {
		short moduleId;
		if (ref == 0)
			return null;
		if ((ref & 0x80000000) != 0) {
			// Atom references keep a module id in bits 16..30, where 0 means this channel. Other
			// ids are matched against each linked module's counter.
			if ((moduleId = (short) (ref >> 16 & 0x7fff)) == 0)
				return atomNames[ref & 0xffff];
			for (int i = 1; i < modules.length; i++)
				if (moduleId == modules[i].counter)
					return modules[i].atomNames[ref & 0xffff];
			return null;
		}
		int kind;
		// Kinds 4..19 name a whole object. Kind 20 and above is an Object[] whose element index
		// sits in bits 12..24 when flag 0x2000000 is set.
		if ((kind = ref >> 26 & 0x1f) >= 4 && kind <= 19)
			return arrays[(int) (ref & 0xfff) & 0xfff];
		if (kind >= 20) {
			Object[] values = (Object[]) arrays[ref & 0xfff];
			if ((ref & 0x2000000) != 0)
				return values[ref >> 12 & 0x1fff];
			return values;
		}
		return null;
	}

	public final void freeSlot(int ref) {
		// Only whole slots are freed, not atom names or array elements.
		if ((ref & 0x82000000) == 0) {
			int slot = (int) ref & 0xfff;
			CommandChannel self = this;
			// Slots below capacity form the rotating temporary area and are
			// not freed.
			if ((slot & 0xfff) >= self.capacity) {
				self.arrays[slot] = null;
				short link = self.freeLinks[self.freeHead];
				self.freeLinks[self.freeHead] = (short) slot;
				self.freeLinks[slot] = link;
			}
		}
	}

	public final synchronized int register(Object o) {
		if (o == null)
			return 0;
		arrays[this.nextFree] = o;
		int slot = this.nextFree;
		// Lower slots rotate, so the registration capacity places back overwrites the oldest
		// entry. The mask needs capacity to be a power of two, which 32 and 8 are.
		this.nextFree = this.nextFree + 1 & this.capacity - 1;
		// Bits 26 and up carry the kind and the low 12 bits carry the slot. Object[] gives kind
		// 20, which resolve treats as an element container.
		if (o instanceof boolean[])
			return 0x40000000 | slot; // boolean[]
		if (o instanceof byte[])
			return 0x44000000 | slot; // byte[]
		if (o instanceof short[])
			return 0x48000000 | slot; // short[]
		if (o instanceof int[])
			return 0x4c000000 | slot; // int[]
		if (o instanceof Object[])
			return 0x50000000 | slot; // Object[]
		return 0x10000000 | slot; // plain object
	}

	// Get entry in a mapping table, performing a binary search, assuming that
	// table entries are sorted by their key.
	private static int binarySearch(byte[] bytes, int base, int count,
			int width, int key) {
		int low = 0;
		int high = count - 1;
		while (low <= high) {
			int mid = low + high >> 1;
			// Each entry is a key of width bytes followed by a 2-byte value. Missing keys give -1,
			// and 1-byte keys are read as signed.
			int off = base + mid * (width + 2);
			int value;
			if (width == 1)
				value = (int) bytes[off];
			else if (width == 2)
				value = GameUtil.readShort(bytes, off);
			else
				value = GameUtil.readInt(bytes, off);
			if (value == key)
				return GameUtil.readShort(bytes, off + width);
			if (value < key)
				low = mid + 1;
			else
				high = mid - 1;
		}
		return -1;
	}

}
