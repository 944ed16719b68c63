/*
 * Loads compiled script modules from a tagged binary image and runs their functions for callers
 * elsewhere in the program. parse fills the code, bytecode, atom, name-index and dependency
 * tables, and load resets the registers and builds the object slot pool. linkModules must run
 * next, because every call reads modules, where index 0 is this channel and the later entries are
 * its dependencies. callByName, callFunction and invoke all lead into dispatch, which builds a
 * root frame and hands control to execute; scripts reach the game through native ids handled by
 * callNative, by an inline switch or by the host. A native can ask for suspension, after which
 * execute parks a copy of the registers and stack until dispatch is called again with reference 3,
 * and busy together with saveState and restoreState lets a native call back into the same channel
 * without losing the running frame.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Stack-based interpreter for script bytecode. One int array, stack, is both the operand stack
 * and the call-frame store. Objects reach the stack as int handles produced by register and turned
 * back into objects by resolve.
 */
public final class CommandChannel implements CommandListener {
	/**
	 * Size in bytes of each opcode's encoding, indexed by opcode and added to pc after every
	 * instruction that ends with break. Example: opcode 39 is 5, that is the opcode byte, a
	 * two-byte native id, an argument count and a keep-result flag; 70 is 9 because it adds a
	 * four-byte local offset. Opcodes 44 and 45 have 0 because the switch code moves pc itself.
	 */
	private static byte[] lengthTable = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0,
			0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0, 0, 3, 3, 3, 4, 1, 1,
			5, 2, 2, 2, 2, 0, 0, 2, 0, 0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5,
			5, 3, 0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5 };
	/**
	 * Net change of the stack top for each opcode, applied after the instruction. A binary
	 * operator such as 1 is -1 because two operands collapse into one, a push such as 51 is +1,
	 * and 55 and 60 are -3 because array, index and value are all consumed. Natives 39 and 70 have
	 * 0 because the native case moves top by the argument count and the result itself.
	 */
	private static byte[] deltaTable = { 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, 0, 1, 1, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0,
			0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0, 0, 0, -2, 1,
			1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1, 0, 3, 2, 2, 2, 2, 0, 1, 2,
			-1, 0 };
	/**
	 * Integer-keyed objects shared by every channel. Native 0x1208 fills it and 0x1209 and 0x120A
	 * read and remove entries, each under the lock of this table.
	 */
	public static final Hashtable cache = new Hashtable();

	/**
	 * Next key handed out by native 0x1208. It is static, so keys count up from 1 across all
	 * channels rather than per channel.
	 */
	private static int nextCacheKey = 1;
	/**
	 * Low byte of the header magic. Only the value 1 makes parse read the name-index and
	 * dependency sections.
	 */
	private byte formatVersion = 0;
	/**
	 * Read from the header. When it is 0 the channel gets its own globals, stack and object pool
	 * in parse and load, and callbackCount grows from its starting value instead of being
	 * replaced.
	 */
	private short argCountLimit;
	/**
	 * Header id that atom references from other modules carry in bits 16..30; resolve compares it
	 * with each linked module's id to find the right atom table.
	 */
	private short moduleId;
	/**
	 * Module-wide values addressed by references with bit 31 clear and by opcodes 12, 13, 14, 61
	 * and 62. The array is sized from the header when argCountLimit is 0.
	 */
	private int[] globals;
	/**
	 * Holds operand values, arguments, locals and the four saved words of every call frame, sized
	 * from the header. Nothing checks overflow, so the header size must cover the deepest call
	 * chain a script reaches.
	 */
	private int[] stack;
	/**
	 * Index of the top stack slot. Pushes write top + 1, and deltaTable moves this index after
	 * each instruction.
	 */
	private int top;
	/**
	 * Index in stack of the current frame's first argument or local. Frame-relative references and
	 * opcodes 24 to 28 add it to their offset; dispatch sets it to 0 for the root frame.
	 */
	private int base;
	/**
	 * Index into modules of the module whose code is running. execute keeps that module's tables
	 * in local variables and has to reload them whenever this changes.
	 */
	private int currentModule;
	/**
	 * Number of script calls above the root frame. The return opcodes leave execute when it is 0
	 * instead of popping saved words.
	 */
	private int callDepth;
	/**
	 * Absolute byte offset into the running module's bytecode. Jump operands are offsets from the
	 * function start and are converted, but saved return addresses are stored absolute.
	 */
	private int pc;
	/**
	 * Index of the running function in the current module's code table; codeOffset is always
	 * derived from it.
	 */
	private int currentFunction;
	/**
	 * Slot table behind every object handle. Slots 0 to ringSize-1 are reused in turn by register;
	 * higher slots are handed out by allocSlot and returned by freeSlot.
	 */
	private Object[] objects;
	/**
	 * Free list over objects, stored as next-slot indexes. The entry at freeHead holds the first
	 * free slot, and the chain is circular, so a head that links to itself means no slot is free.
	 */
	private short[] freeLinks;
	/**
	 * Sentinel slot whose link is the list head, set to ringSize-1 in load. Its objects entry is
	 * still used by the rotating area.
	 */
	private int freeHead;
	/**
	 * Slot that the next register call overwrites, cycling from 0 to ringSize-1.
	 */
	private int ringNext;
	/**
	 * Number of rotating slots: 32 normally and 8 for a DeviceService host. register masks with
	 * ringSize-1, so it has to stay a power of two.
	 */
	private int ringSize;
	/**
	 * String constants of this module, indexed by the low 16 bits of an atom reference.
	 */
	private String[] atomNames;
	/**
	 * Code bytes of every function in this module laid end to end; the code table gives each
	 * function's start and end inside it.
	 */
	private byte[] bytecode;
	/**
	 * Three ints per function: name length and local count packed together, start offset, end
	 * offset. Function f's entry therefore begins at f * 3.
	 */
	private int[] code;
	/**
	 * Maps exported function names to function indexes. It is built only for format version 1, and
	 * callByName searches it in every linked module.
	 */
	private Hashtable nameIndex;
	/**
	 * Names of the modules this one calls into. linkModules resolves them in order, so dependency
	 * i becomes modules[i + 1].
	 */
	protected String[] dependencies;
	/**
	 * This channel at index 0, then its dependencies' channels. Function references carry an index
	 * into this array in bits 12..15, so at most 16 entries can be addressed.
	 */
	private CommandChannel[] modules;
	/**
	 * Starts at 5; within this class only parse changes it, from the size of nameIndex.
	 */
	private int callbackCount = 5;
	/**
	 * Set by native 8193 to make execute suspend before its next instruction. In this class it is
	 * cleared only when dispatch resumes with reference 3.
	 */
	protected boolean interruptRequested;
	/**
	 * Snapshot from saveState taken when execute suspends. Its last element is the value that was
	 * on top of the stack, which setLastValue overwrites before a resume.
	 */
	private int[] suspendedState;
	/**
	 * Set to currentFunction * 3 on every call and return, the start of the running function's
	 * triple in code.
	 */
	private int codeOffset;
	/**
	 * Set by setLastValue. dispatch resumes a suspended run on reference 3 only when this is set,
	 * and clears it when it does.
	 */
	private boolean resumePending;
	/**
	 * True while dispatch runs a script. dispatch drops any call that arrives while it is set, so
	 * a callback from a native has to go through callFunction, which saves the frame and clears
	 * the flag.
	 */
	boolean busy;
	/**
	 * Owner of this channel. Natives cast it to ScriptSession or DeviceService depending on the
	 * id, and such a native yields 0 when the owner is of another type.
	 */
	private Object host;
	/**
	 * When this is 2, host is a DeviceService and every global store is mirrored into its cache.
	 */
	private byte hostKind;
	/**
	 * Reusable buffer for native arguments, 20 entries at first and replaced by a larger array
	 * when a call passes more.
	 */
	private int[] args = new int[20];
	/**
	 * Label of the last form or alert command pressed, returned by native 0x67; null until a
	 * command has been pressed.
	 */
	private String lastCommandLabel;

	/**
	 * Classifies the host once so setValue and opcodes 12 and 62 can test a byte instead of
	 * repeating instanceof on every global store. Only the value 2 is tested in this class.
	 */
	public CommandChannel(Object host) {
		this.host = host;
		if (host instanceof KeyValueStore) {
			hostKind = 1;
		} else if (host instanceof DeviceService) {
			hostKind = 2;
		} else {
			hostKind = 0;
		}
	}

	/**
	 * Supplies the value that the suspended script sees as the result of the instruction that
	 * suspended it, and marks the run as resumable. Example: commandAction passes 1, and a later
	 * dispatch with reference 3 restores the stack with 1 on top. With no suspended state only the
	 * flag is set.
	 */
	public final void setLastValue(int value) {
		resumePending = true;
		if (suspendedState != null)
			suspendedState[suspendedState.length - 1] = value;
	}

	/**
	 * Copies the registers and the live part of the stack, so a run can be parked or a nested call
	 * can reuse the stack. Example: top 3 gives a 9-int array, the header in 0..4 and stack slots
	 * 0..3 in 5..8. codeOffset is not stored because restoreState derives it again.
	 */
	private int[] saveState() {
		// The layout is five header ints followed by stack slots 0..top. restoreState recovers
		// top as length minus 6.
		int[] state = new int[top + 6];
		state[0] = base;
		state[1] = currentModule;
		state[2] = pc;
		state[3] = currentFunction;
		state[4] = callDepth;
		if (top >= 0)
			System.arraycopy(stack, 0, state, 5, top + 1);
		return state;
	}

	/**
	 * Inverse of saveState. It writes the saved slots back over stack from index 0, and the
	 * restored top hides anything a nested call left above them.
	 */
	private void restoreState(int[] state) {
		base = state[0];
		currentModule = state[1];
		pc = state[2];
		currentFunction = state[3];
		callDepth = state[4];
		// Each code table entry takes three ints, so this is the offset of entry currentFunction.
		codeOffset = currentFunction * 3;
		// An empty stack was saved as a 5-int array, which gives top -1 here and copies nothing.
		top = state.length - 6;
		if (top >= 0)
			System.arraycopy(state, 5, stack, 0, top + 1);
	}

	/**
	 * Parses the image and resets the registers for a fresh run. linkModules must follow before
	 * any call, since dispatch and execute index modules.
	 */
	public final void load(byte[] data) {
		parse(data);
		top = -1;
		base = -1;
		pc = 0;
		currentFunction = 0;
		// Only a channel with argCountLimit 0 gets an object pool here; parse uses the same test
		// to allocate globals and stack.
		if (argCountLimit == 0) {
			int size = 128;
			ringSize = 32;
			if (host != null && host instanceof DeviceService) {
				// For a DeviceService host the chain is 7, 8, 9 and back to 7, so only slots 8 and
				// 9 are free before the first growth.
				size = 10;
				ringSize = 8;
			}
			objects = new Object[size];
			freeLinks = new short[size];
			// Builds the initial chain from ringSize-1 through size-1, with the last slot wrapping
			// back to ringSize-1. For size 128 and ringSize 32 that is 31, 32, ..., 127, 31.
			for (int i = ringSize - 1; i < size - 1; i++)
				freeLinks[i] = (short) (i + 1);
			freeLinks[size - 1] = (short) (ringSize - 1);
			// The head is the last rotating slot. Its freeLinks entry serves as the list head,
			// while its objects entry keeps being overwritten by register like any other rotating
			// slot.
			freeHead = ringSize - 1;
		}
	}

	/**
	 * Fills modules from the dependency names read by parse. The result of findByName is used
	 * without a null check, so each dependency has to be loaded first. The order of dependencies
	 * fixes the module numbers compiled into this module's calls, which execute translates through
	 * this array.
	 */
	public final void linkModules() {
		modules = new CommandChannel[dependencies.length + 1];
		modules[0] = this;
		for (int i = 0; i < dependencies.length; i++) {
			modules[i + 1] = ScriptSession.findByName(dependencies[i]).getVm();
		}
	}

	/**
	 * Reads the header, then tagged sections in fixed order: an optional atom table, the required
	 * code table, and for version 1 a name index and a dependency list. Each section carries a
	 * byte count that is recomputed from what was decoded and must come out exactly, or parsing
	 * stops. formatVersion, argCountLimit, moduleId, nameIndex, callbackCount and dependencies are
	 * set as they are read, while the atom, code, bytecode, globals and stack arrays are installed
	 * only after every check has passed.
	 */
	public final void parse(byte[] data) {
		try {
			DataInputStream stream;
			int magic;
			if ((magic = (stream = new DataInputStream(new ByteArrayInputStream(
					data))).readInt()) != 1162300416
					&& magic != 1162300417)
				throw new IOException("Invalid ETF file!");
			// The two accepted magic values differ only in the low byte, so the cast leaves 0 or
			// 1.
			formatVersion = (byte) magic;
			argCountLimit = stream.readShort();
			moduleId = stream.readShort();
			// Four bytes here and, below, two compact strings and an int are read only to move the
			// stream forward; their values are not kept.
			stream.skip(4);
			short globalsSize = stream.readShort();
			short stackSize = stream.readShort();
			GameUtil.readCompactString(stream);
			GameUtil.readCompactString(stream);
			stream.readInt();
			short tag;
			String[] names;
			// The atom section is optional. Any other tag means no atoms, and the tag already read
			// is then tested as the code-section tag.
			if ((tag = stream.readShort()) == 21332) {
				short count;
				if ((count = stream.readShort()) <= 0)
					throw new IOException("Invalid ETF file!");
				names = new String[count];
				short remaining = stream.readShort();
				short index = 0;
				while (remaining > 0) {
					String str;
					// The byte count is charged 1 byte plus 2 per character for strings under 128
					// characters and 2 plus 2 per character from 128 up. Example: a 3-character
					// atom costs 7 and a 200-character one 402.
					if ((str = GameUtil.readCompactString(stream)).length() < 128)
						remaining -= (1 + 2 * str.length());
					else
						remaining -= (2 + 2 * str.length());
					// Stops before storing more strings than the declared count.
					if (index >= names.length)
						throw new IOException("Invalid ETF file!");
					names[index++] = str;
				}
				// Both the byte total and the number of strings must match the declaration
				// exactly.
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
				// Three ints per declared function, filled in the loop below.
				int[] codeTable = new int[count * 3];
				int bytesLeft = stream.readInt();
				// bytesLeft is the declared size of the whole code section. Capping it by the
				// input length keeps the buffer below no larger than the input itself.
				if (bytesLeft < 0 || bytesLeft > data.length)
					throw new IOException("Invalid ETF file!");
				// The buffer is as large as the whole section, names and entry headers included,
				// so it has room to spare; pos counts the code bytes stored so far.
				byte[] bytes = new byte[bytesLeft];
				int pos = 0;
				int out = 0;
				// Each entry consumes 1 + nameLen + 2 + 4 + len bytes of the section. Example: a
				// 4-character name with 20 code bytes uses 31, so bytesLeft drops by 31.
				for (int i = 0; i < count; i++) {
					int nameLen = stream.readByte() & 0xff;
					bytesLeft--;
					// The function name is skipped; only its length survives in the code table.
					stream.skip(nameLen);
					int left = bytesLeft - nameLen;
					int localCount = stream.readShort() & 0xffff;
					left -= 2;
					int len = stream.readInt();
					// len has to fit in the space left in the buffer, which keeps the read below
					// within bounds.
					if (len < 0 || len > bytes.length - pos)
						throw new IOException("Invalid ETF file!");
					left -= 4;
					// Each entry is a triple: the name length and the local count packed as
					// nameLen<<16 | localCount, then the start and end offsets in bytes.
					codeTable[out] = (nameLen << 16 | localCount);
					codeTable[out + 1] = pos;
					stream.read(bytes, pos, len);
					codeTable[out + 2] = pos + len;
					pos += len;
					bytesLeft = left - len;
					out += 3;
				}
				// The entries together must use exactly the declared section size.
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
					// Each entry costs its compact string as above plus 2 bytes for the function
					// index. Example: a 4-character name costs 1 + 8 + 2 = 11.
					for (int i = 0; i < nameCount; i++) {
						String name;
						short after;
						if ((name = GameUtil.readCompactString(stream))
								.length() < 128)
							after = (short) (nameBytes - (1 + 2 * name.length()));
						else
							after = (short) (nameBytes - (2 + 2 * name.length()));
						short functionIndex = stream.readShort();
						nameBytes = (short) (after - 2);
						nameIndex.put(name, new Short(functionIndex));
					}
					// The name bytes must be used up exactly.
					if (nameBytes != 0)
						throw new IOException("Invalid ETF file!");
					// With argCountLimit 0 the exported names are added to the starting value of
					// 5; otherwise the count is just the number of exported names.
					if (argCountLimit == 0)
						callbackCount += nameIndex.size();
					else
						callbackCount = nameIndex.size();
					short tag3;
					if ((tag3 = stream.readShort()) != 19522)
						throw new IOException("Invalid ETF file!");
					short dependencyCount;
					if ((dependencyCount = stream.readShort()) < 0)
						throw new IOException("Invalid ETF file!");
					dependencies = new String[dependencyCount];
					short depBytes = stream.readShort();
					// Dependency names use the same byte accounting as the atoms, without an extra
					// index.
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
				// A channel with a nonzero argCountLimit gets no new globals or stack here and
				// keeps any arrays it already had.
				if (argCountLimit == 0) {
					globals = new int[globalsSize & 0xffff];
					stack = new int[stackSize & 0xffff];
				}
				// Installed last, after every check has passed, so a failed parse leaves the
				// previous tables in place.
				atomNames = names;
				code = codeTable;
				bytecode = bytes;
			} else
				throw new IOException("Invalid ETF file!");
		} catch (Throwable thrown) {
			// Every failure, the IOExceptions above as well as runtime errors from truncated data,
			// leaves unchanged through rethrow, so callers need not declare IOException.
			throw rethrow(thrown);
		}
	}

	/**
	 * Drops the large tables so they can be collected. Running a function afterwards would index
	 * these null arrays, so load has to come first.
	 */
	public final void release() {
		globals = null;
		stack = null;
		objects = null;
		freeLinks = null;
		atomNames = null;
		code = null;
	}

	/**
	 * Takes the first slot off the free list and grows objects and freeLinks by half when the list
	 * is empty. Example: a 128-slot pool with nothing free grows to 192 and returns slot 128,
	 * leaving 129 to 191 linked in order.
	 */
	private int allocSlot() {
		// If further allocation is impossible, then grow the tables.
		if (freeLinks[freeHead] == freeHead) {
			// Growth keeps every existing slot index, so handles already given out stay valid.
			int half = objects.length / 2;
			Object[] grown = new Object[objects.length + half];
			short[] links = new short[objects.length + half];
			System.arraycopy(objects, 0, grown, 0, objects.length);
			System.arraycopy(freeLinks, 0, links, 0, objects.length);
			// New slots are chained in ascending order; the last one is closed below.
			for (int k = objects.length; k < links.length; k++)
				links[k] = (short) (k + 1);
			// The last new slot links to what the head pointed to, which is the head itself when
			// the list was empty, so the ring stays closed.
			links[links.length - 1] = freeLinks[freeHead];
			// The head now points at the first new slot, which is handed out next.
			links[freeHead] = (short) objects.length;
			objects = grown;
			freeLinks = links;
		}
		// Unlinks the first free slot: the head takes over that slot's successor.
		int slot = freeLinks[freeHead] & 0xffff;
		freeLinks[freeHead] = freeLinks[slot];
		return slot;
	}

	/**
	 * Reads through a variable reference, as opcode 49 does. Both bit 31 and bit 30 are masked
	 * from the index. Example: 0x80000002 reads stack[base + 2], and 7 reads globals[7].
	 */
	protected final int getValue(int ref) {
		// A set top bit addresses the current frame in stack relative to base. Otherwise
		// the index is absolute in globals.
		if ((ref & 0x80000000) == 0)
			return globals[ref & 0x3fffffff];
		return stack[base + (ref & 0x3fffffff)];
	}

	/**
	 * Store counterpart of getValue, used by opcode 50.
	 */
	protected final void setValue(int ref, int value) {
		if ((ref & 0x80000000) == 0) {
			globals[ref & 0x3fffffff] = value;
			// Writes to globals are mirrored into the DeviceService cache. Frame-relative writes
			// are not.
			if (hostKind == 2) // host is a DeviceService
				GameUtil
						.storeEntry(((DeviceService) host).globals, ref, value);
		} else
			stack[base + (ref & 0x3fffffff)] = value;
	}

	/**
	 * Reads element index of the array behind ref and widens it to int. Bits 26..29 give the
	 * element kind: 0 boolean, 1 byte, 2 short, 3 int. Any other kind is treated as an object
	 * array, and the result is then an element reference rather than a value: the handle with the
	 * index in bits 12..24 and bit 25 set, which resolve later turns into the element. Example:
	 * the handle of an Object[] read at index 3 gives handle | 0x3000 | 0x2000000.
	 */
	private int readElement(int ref, int index) {
		int slot;
		int kind;
		if ((kind = (slot = ref) >> 26 & 0xf) > 3)
			return slot | (index << 12) | 0x2000000;
		Object arr = objects[slot & 0xfff];
		switch (kind) {
		case 0:
			// Booleans come back as 1 or 0.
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

	/**
	 * Stores value into element index of the array behind ref, choosing the element type from bits
	 * 26..29 as readElement does. Byte and short elements keep only the low 8 or 16 bits, so 300
	 * stored into a byte array reads back as 44.
	 */
	private void writeElement(int ref, int index, int value) {
		int slot = ref;
		int kind = ref >> 26 & 0xf;
		Object arr = objects[slot & 0xfff];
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

	/**
	 * Turns a handle back into its object. 0 gives null, and bit 31 marks an atom string.
	 * Otherwise bits 26..30 give the kind: 0 to 3 give null, 4 to 19 the object in the slot (plain
	 * objects and primitive arrays), and 20 and above an object array or, with bit 25 set, one of
	 * its elements.
	 */
	public final Object resolve(int ref) {
		short moduleId;
		if (ref == 0)
			return null;
		if ((ref & 0x80000000) != 0) {
			// Atom references keep a module id in bits 16..30, where 0 means this channel. Other
			// ids are matched against each linked module's moduleId.
			if ((moduleId = (short) (ref >> 16 & 0x7fff)) == 0)
				return atomNames[ref & 0xffff];
			// Example: 0x80010005 names atom 5 of the linked module whose moduleId is 1. An id
			// that no linked module has gives null.
			for (int i = 1; i < modules.length; i++)
				if (moduleId == modules[i].moduleId)
					return modules[i].atomNames[ref & 0xffff];
			return null;
		}
		int kind;
		// Primitive arrays, kinds 16 to 19, fall in this range, so they resolve to the array
		// itself.
		if ((kind = ref >> 26 & 0x1f) >= 4 && kind <= 19)
			return objects[ref & 0xfff];
		if (kind >= 20) {
			Object[] values = (Object[]) objects[ref & 0xfff];
			// Bit 25 marks an element reference made by readElement; bits 12..24 hold the index.
			if ((ref & 0x2000000) != 0)
				return values[ref >> 12 & 0x1fff];
			return values;
		}
		return null;
	}

	/**
	 * Pushes a slot back onto the free list right after the sentinel, so the next allocSlot hands
	 * it out first. Only bit 31 and bit 25 of the handle are tested; the kind bits are ignored.
	 */
	public final void freeSlot(int ref) {
		// Only whole slots are freed, not atom names or array elements.
		if ((ref & 0x82000000) == 0) {
			int slot = ref & 0xfff;
			// Slots below ringSize form the rotating temporary area and are
			// not freed.
			if (slot >= ringSize) {
				objects[slot] = null;
				short link = freeLinks[freeHead];
				freeLinks[freeHead] = (short) slot;
				freeLinks[slot] = link;
			}
		}
	}

	/**
	 * Stores o in the next rotating slot and returns a handle whose top bits record its type. Such
	 * a handle is short-lived: after ringSize further registrations the slot holds another object,
	 * so a script that keeps an object has to move it with pinObject or native 0x10 first. null
	 * gives 0 without using a slot. It is synchronized because other channels register values on
	 * this one, as natives 0x1107 and 0x127D do.
	 */
	public final synchronized int register(Object o) {
		if (o == null)
			return 0;
		objects[this.ringNext] = o;
		int slot = this.ringNext;
		// Lower slots rotate, so the registration ringSize places back overwrites the oldest
		// entry. The mask needs ringSize to be a power of two, which 32 and 8 are.
		this.ringNext = this.ringNext + 1 & this.ringSize - 1;
		// Example: with ringNext 5 an int[] gets 0x4C000005. Any array of objects, String[]
		// included, gets the Object[] kind.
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
		// Each entry is width bytes of key followed by a 16-bit jump offset, so entries lie width
		// + 2 bytes apart; the offset of the matching key is returned, or -1. Example: keys 1, 4,
		// 7, 9 with width 2 looked up for 7 probe entry 1 and then entry 2, which matches. Keys of
		// width 1 are read as signed bytes, so such tables are ordered by signed value.
		int low = 0;
		int high = count - 1;
		while (low <= high) {
			int mid = low + high >> 1;
			int off = base + mid * (width + 2);
			int value;
			if (width == 1)
				value = bytes[off];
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

   // funcRef packs the module index in bits 12..15 and the method index in bits 0..11
   private synchronized void dispatch(int funcRef, int[] args) {
      // A dispatch that arrives while another is running is dropped without any sign; callFunction
      // avoids this by clearing busy around its nested call.
      if (this.busy) {
         return;
      }
      try {
         // The finally below clears busy on every path, failures included.
         this.busy = true;
         // When resumePending and funcRef is 3, the frame saved in suspendedState is resumed
         // instead of starting a new call.
         if (this.resumePending && funcRef == 3) {
            this.resumePending = false;
            this.interruptRequested = false;
            // Without saved state the resume request only clears both flags.
            if (this.suspendedState != null) {
               int[] saved = this.suspendedState;
               this.suspendedState = null;
               // restoreState also derives codeOffset, so execute sees the saved function's
               // bounds.
               this.restoreState(saved);

               try {
                  // Resumed runs are interruptible again, since false is passed; a failure during
                  // the resumed run is swallowed here.
                  this.execute(false);
               } catch (Exception e) {
               }
            }
         } else if (!this.interruptRequested || funcRef != 3) {
            // Bits 12..15 pick the module and bits 0..11 the function. Example: 0x1005 runs
            // function 5 of modules[1].
            this.currentModule = funcRef >> 12 & 15;
            this.currentFunction = funcRef & 4095;
            this.codeOffset = this.currentFunction * 3;

            int argc = 0;
            if (args != null) {
               // Arguments become the first locals of the root frame, starting at stack index 0;
               // the array has to fit in the stack.
               System.arraycopy(args, 0, this.stack, 0, args.length);
               argc = args.length;
            }

            // The local count is the low 16 bits of the packed code-table word; the name length in
            // the high half is ignored.
            int localCount = this.modules[this.currentModule].code[this.codeOffset] & 0xffff;
            // Slot of the result: 2 args and 3 locals give top 4; no args and no locals give
            // -1, read as 0.
            this.top = localCount - 1 + argc;
            this.base = 0;
            this.callDepth = 0;

            for(int i = 0; i < localCount; ++i) {
               // Locals start at 0 because the stack may still hold values from an earlier run.
               this.stack[i + argc] = 0;
            }

            // pc starts at the function's first byte in the target module's bytecode.
            this.pc = this.modules[this.currentModule].code[this.codeOffset + 1];
            this.execute(this.interruptRequested);
         }
      } catch (Exception e) {
         // A failed run has no result: callFunction then gives 0, not what was left on the stack.
         e.printStackTrace();
         // Reported failures leave no result, so any caller reading stack[top] afterwards sees
         // nothing instead of a half-computed value.
         this.top = -1;
         return;
      } finally {
         this.busy = false;
      }
   }

   /**
    * Runs a function for its effects only: no arguments are passed and no result is read. With
    * reference 3 this is how a suspended run is resumed once setLastValue has been called.
    */
   public final synchronized void invoke(int funcRef) {
      this.dispatch(funcRef, null);
   }

   /**
    * Searches every linked module's name index. The loop does not stop at a match, so when several
    * modules export the same name the last one in modules order wins. Example: function index 3
    * found in modules[2] gives entry 0x2003. An unknown name returns 0, the same as a function
    * that returned 0.
    */
   public final synchronized int callByName(String name, int[] args) {
      int entry = -1;

      for(int i = 0; i < this.modules.length; ++i) {
         Short functionIndex;
         if ((functionIndex = (Short)this.modules[i].nameIndex.get(name)) != null) {
            entry = (i << 12) + functionIndex.shortValue();
         }
      }

      if (entry != -1) {
         return this.callFunction(entry, args);
      }
      return 0;
   }

   /**
    * Runs entry and returns the int left on top of the stack, or 0 when the run failed or left
    * nothing. When busy is set, as it is while a native of this channel runs, the running frame is
    * copied out, busy is cleared so dispatch accepts the call, and afterwards the frame and busy
    * are put back. execute keeps its cached tables in its own Java frame, so restoring the
    * registers is enough for it to go on.
    */
   public final synchronized int callFunction(int entry, int[] args) {
      try {
         if (!this.busy) {
            this.dispatch(entry, args);
            // dispatch sets top to -1 after a failure, and a root function that returned nothing
            // can leave it there too; both read as 0.
            if (this.top < 0) {
               return 0;
            }
            return this.stack[this.top];
         }
         // re-entrant call: keep the running frame and bring it back afterwards
         int[] saved = this.saveState();
         // Without clearing busy the nested dispatch would return at once and the stale top would
         // be read as the result.
         this.busy = false;
         // dispatch copies the arguments over stack from index 0, overwriting the outer frame; the
         // saved copy is what brings it back.
         this.dispatch(entry, args);
         int result = 0;
         if (this.top >= 0) {
            result = this.stack[this.top];
         }

         // The result is read before this, because restoreState writes the outer frame back over
         // the stack.
         this.restoreState(saved);
         // busy is set again after the nested dispatch's finally cleared it, so the outer run
         // stays guarded.
         this.busy = true;
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         // Any exception thrown on this path is reported and gives 0.
         return 0;
      }
   }

   /**
    * Moves the object behind a handle into a permanent slot, so later registrations cannot
    * overwrite it, and returns a handle with the same type bits. null or a handle that resolves to
    * null gives 0.
    */
   public final int pinObject(int handle) {
      try {
         Object obj;
         if ((obj = this.resolve(handle)) == null) {
            return 0;
         }
         // Only a handle with the top bit clear and a slot below ringSize frees its old slot.
         if ((handle & Integer.MIN_VALUE) == 0 && (handle & 4095) < this.ringSize) {
            this.objects[handle & 4095] = null;
         }

         int slot = this.allocSlot();
         this.objects[slot] = obj;
         // -4096 keeps every bit above the slot field. Example: a plain object handle 0x10000005
         // in ring slot 5 moved to slot 32 becomes 0x10000020.
         return handle & -4096 | slot;
      } catch (Exception e) {
         // Any failure, such as a full pool that cannot grow, gives 0 instead of propagating.
         return 0;
      }
   }

    /**
     * Runs the current function's bytecode. Stops when the outermost function returns,
     * or, unless uninterruptible, when an interrupt was requested (the stack is then saved).
     */
    private void execute(boolean uninterruptible) {
        // These are cached copies of the running module's tables. Every call and return that
        // changes currentModule reloads them together with end; otherwise the next fetch would
        // read the wrong module.
        int[] code = this.modules[this.currentModule].code;
        byte[] bytecode = this.modules[this.currentModule].bytecode;
        // end is the current function's last offset; falling past it leaves execute just as a root
        // return does.
        int end = code[this.codeOffset + 2];
        while (this.pc < end) {
            // The check comes before the fetch, so a suspended run resumes at the instruction it
            // had not yet started. An instruction that raised the flag, such as native 8193, has
            // already completed and advanced pc. execute returns with the frames still on
            // the stack.
            if (!uninterruptible && this.interruptRequested) {
                this.suspendedState = this.saveState();
                return;
            }
            byte opcode;
            // Opcodes are signed bytes, which is why the tables below are indexed with & 0xff.
            switch (opcode = bytecode[this.pc]) {
                case 1:
                    // Binary operators read the left operand at top - 1 and the right at top and
                    // write the result over the left; deltaTable then drops the right. Example: 7
                    // then 2 under opcode 2 leave 5.
                    this.stack[this.top - 1] = this.stack[this.top - 1] + this.stack[this.top];
                    break;
                case 2:
                    this.stack[this.top - 1] = this.stack[this.top - 1] - this.stack[this.top];
                    break;
                case 3:
                    this.stack[this.top - 1] = this.stack[this.top - 1] * this.stack[this.top];
                    break;
                case 4:
                    // Java int division truncates toward zero, so -7 / 2 is -3 and -7 % 2 is -1. A
                    // zero divisor throws ArithmeticException, which ends the whole run through
                    // dispatch's handler.
                    this.stack[this.top - 1] = this.stack[this.top - 1] / this.stack[this.top];
                    break;
                case 5:
                    this.stack[this.top - 1] = this.stack[this.top - 1] % this.stack[this.top];
                    break;
                case 6:
                    // The logical operators give strict 0 or 1 whatever the operand values, unlike
                    // 8 and 9. Example: 4 and 2 give 1 under opcode 6 but 0 under opcode 8.
                    this.stack[this.top - 1] = this.stack[this.top - 1] != 0 && this.stack[this.top] != 0 ? 1 : 0;
                    break;
                case 7:
                    this.stack[this.top - 1] = this.stack[this.top - 1] == 0 && this.stack[this.top] == 0 ? 0 : 1;
                    break;
                case 8:
                    this.stack[this.top - 1] = this.stack[this.top - 1] & this.stack[this.top];
                    break;
                case 9:
                    this.stack[this.top - 1] = this.stack[this.top - 1] | this.stack[this.top];
                    break;
                case 10:
                    // Java uses only the low five bits of the shift count, so a count of 33 shifts
                    // by 1. Opcode 11 shifts arithmetically and keeps the sign.
                    this.stack[this.top - 1] = this.stack[this.top - 1] << this.stack[this.top];
                    break;
                case 11:
                    this.stack[this.top - 1] = this.stack[this.top - 1] >> this.stack[this.top];
                    break;
                case 12:
                    // The global index is a four-byte operand after the opcode; the new value is
                    // mirrored for DeviceService hosts, as setValue does.
                    this.globals[GameUtil.readInt(bytecode, this.pc + 1)]++;
                    if (this.hostKind == 2) {
                        GameUtil.storeEntry(((DeviceService) this.host).globals, GameUtil.readInt(bytecode, this.pc + 1),
                                this.globals[GameUtil.readInt(bytecode, this.pc + 1)]);
                    }
                    break;
                case 13:
                    // Pushes a global plus a signed byte operand at pc + 5 without changing the
                    // global. Example: global 10 with operand -3 pushes 7 under opcode 13 and 13
                    // under opcode 14.
                    this.stack[this.top + 1] = this.globals[GameUtil.readInt(bytecode, this.pc + 1)] + bytecode[this.pc + 5];
                    break;
                case 14:
                    this.stack[this.top + 1] = this.globals[GameUtil.readInt(bytecode, this.pc + 1)] - bytecode[this.pc + 5];
                    break;
                case 17:
                    // Comparisons replace both operands with 1 or 0. Example: 3 then 5 under
                    // opcode 18, left greater than right, leave 0.
                    this.stack[this.top - 1] = this.stack[this.top - 1] == this.stack[this.top] ? 1 : 0;
                    break;
                case 18:
                    this.stack[this.top - 1] = this.stack[this.top - 1] > this.stack[this.top] ? 1 : 0;
                    break;
                case 19:
                    this.stack[this.top - 1] = this.stack[this.top - 1] < this.stack[this.top] ? 1 : 0;
                    break;
                case 20:
                    // Immediate comparisons test the top against a signed byte operand and replace
                    // it in place, so the depth does not change; opcode 23 is not-equal.
                    this.stack[this.top] = this.stack[this.top] == bytecode[this.pc + 1] ? 1 : 0;
                    break;
                case 21:
                    this.stack[this.top] = this.stack[this.top] > bytecode[this.pc + 1] ? 1 : 0;
                    break;
                case 22:
                    this.stack[this.top] = this.stack[this.top] < bytecode[this.pc + 1] ? 1 : 0;
                    break;
                case 23:
                    this.stack[this.top] = this.stack[this.top] == bytecode[this.pc + 1] ? 0 : 1;
                    break;
                case 24:
                    // Increments a local in place. Unlike opcode 12 nothing is mirrored, since
                    // locals live only in the stack.
                    this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)]++;
                    break;
                case 25:
                    // Pushes a local plus or minus a signed byte operand without changing the
                    // local.
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)] + bytecode[this.pc + 5];
                    break;
                case 26:
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)] - bytecode[this.pc + 5];
                    break;
                case 27:
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    break;
                case 28:
                    // Stores the top into a local and drops it. Offsets are relative to base, so
                    // offsets 0 to argc-1 address the arguments.
                    this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)] = this.stack[this.top];
                    break;
                case 29:
                    // Pushes a copy of the value n slots below the top, n being the byte operand:
                    // 0 duplicates the top, 1 copies the value beneath it.
                    this.stack[this.top + 1] = this.stack[this.top - bytecode[this.pc + 1]];
                    break;
                case 33:
                    // Jump operands are unsigned offsets from the function's first byte, and
                    // continue skips the table adjustments. Example: a function starting at 500
                    // with operand 12 jumps to 512.
                    this.pc = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.pc + 1) & 0xffff);
                    continue;
                case 34:
                    // The condition is popped whether or not the jump is taken: explicitly here,
                    // and by deltaTable's -1 on the path that falls through.
                    if (this.stack[this.top] != 0) {
                        this.pc = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.pc + 1) & 0xffff);
                        this.top--;
                        continue;
                    }
                    break;
                case 35:
                    if (this.stack[this.top] == 0) {
                        this.pc = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.pc + 1) & 0xffff);
                        this.top--;
                        continue;
                    }
                    break;
                case 36:
                case 46: {
                    // call: 36 takes the target from the code, 46 from the stack
                    int argc = bytecode[this.pc + 1] & 0xff;
                    int target;
                    if (opcode == 36) {
                        // The 16-bit target keeps the module in bits 12..15 and the function index
                        // in bits 0..11.
                        target = GameUtil.readShort(bytecode, this.pc + 2) & 0xffff;
                    } else {
                        // A stack target is read as an unsigned 16-bit function reference, as
                        // pushed by opcode 63, and popped before the frame is built so that the
                        // arguments end at top.
                        target = this.stack[this.top] & 0xffff;
                        this.top--;
                    }
                    int targetModule;
                    // A nonzero module field switches the cached tables to the target module; the
                    // field is then cleared from target, leaving only the function index.
                    if ((target & 0xf000) != 0) {
                        targetModule = (target & 0xf000) >> 12;
                        // module numbers in a called module's code refer to that module's own table
                        if (this.currentModule != 0 && opcode == 36) {
                            CommandChannel module = this.modules[this.currentModule].modules[targetModule];
                            // The search compares channels by identity. If the module is not in
                            // this channel's list, the local number is used as it stands.
                            for (int m = 0; m < this.modules.length; m++) {
                                if (module == this.modules[m]) {
                                    targetModule = m;
                                    break;
                                }
                            }
                        }
                        code = this.modules[targetModule].code;
                        bytecode = this.modules[targetModule].bytecode;
                        target &= 0xfff;
                    } else if (opcode == 36) {
                        targetModule = this.currentModule;
                    } else {
                        // A stack reference with a zero module field means module 0: opcode 63
                        // already turned references made in other modules into numbers for this
                        // channel's list, so a zero field there always names this channel's own
                        // module. A direct call without module bits stays in the current module
                        // instead.
                        targetModule = 0;
                        code = this.modules[0].code;
                        bytecode = this.modules[0].bytecode;
                    }
                    // Frame layout: the arguments already on the stack become the callee's first
                    // locals, starting at newBase, and the locals follow them. Example: top
                    // 10, argc 2 and localCount 3 give newBase 9, zeroed locals at 11..13, saved
                    // words at 14..17, and top 17.
                    int newBase = this.top - argc + 1;
                    // The callee's local count excludes its arguments, which are already in place.
                    int localCount = code[target * 3] & 0xffff;
                    // Fresh locals are zeroed, so a callee never starts with values left by
                    // earlier frames.
                    for (int slot = this.top + 1; slot <= this.top + localCount; slot++) {
                        this.stack[slot] = 0;
                    }
                    this.top += localCount;
                    // Four saved words, in the order base, currentModule, currentFunction, return offset.
                    // Both return opcodes read them back from the top down, so they depend on this
                    // exact order.
                    this.stack[this.top + 1] = this.base;
                    this.stack[this.top + 2] = this.currentModule;
                    this.stack[this.top + 3] = this.currentFunction;
                    // The return address skips this instruction: 4 bytes for opcode 36 and 2 for
                    // 46, the same as their lengthTable entries.
                    if (opcode == 36) {
                        this.stack[this.top + 4] = this.pc + 4;
                    } else {
                        this.stack[this.top + 4] = this.pc + 2;
                    }
                    this.top += 4;
                    // base now points at the first argument, so local offset 0 in the callee is
                    // argument 0.
                    this.base = newBase;
                    this.currentModule = targetModule;
                    this.callDepth++;
                    // currentFunction now holds the callee's function index. codeOffset is derived from
                    // it right below.
                    this.currentFunction = target;
                    this.codeOffset = this.currentFunction * 3;
                    // Execution starts at the callee's first byte; continue skips the table
                    // adjustments because pc and top are already set.
                    this.pc = code[this.codeOffset + 1];
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 37: {
                    // return without a value
                    if (this.callDepth == 0) {
                        // At depth 0 the root function is done, and execute returns to dispatch
                        // with top wherever the function left it.
                        return;
                    }
                    // The saved words are read from the top down: return address, function,
                    // module, base.
                    this.pc = this.stack[this.top];
                    this.currentFunction = this.stack[this.top - 1];
                    this.currentModule = this.stack[this.top - 2];
                    code = this.modules[this.currentModule].code;
                    bytecode = this.modules[this.currentModule].bytecode;
                    int frameBase = this.base;
                    this.base = this.stack[this.top - 3];
                    this.callDepth--;
                    // frameBase - 1 drops the arguments, locals and saved words together. Example:
                    // a call that pushed two arguments at 9 and 10 restores top 8.
                    this.top = frameBase - 1;
                    this.codeOffset = this.currentFunction * 3;
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 38: {
                    // return with the value on top of the stack
                    if (this.callDepth == 0) {
                        // At depth 0 the result stays on top, where callFunction reads it.
                        return;
                    }
                    // The result must be the only value above the saved words, because the frame
                    // words are read from top - 1 downward.
                    int result = this.stack[this.top];
                    this.pc = this.stack[this.top - 1];
                    this.currentFunction = this.stack[this.top - 2];
                    this.currentModule = this.stack[this.top - 3];
                    code = this.modules[this.currentModule].code;
                    bytecode = this.modules[this.currentModule].bytecode;
                    int frameBase = this.base;
                    this.base = this.stack[this.top - 4];
                    this.callDepth--;
                    // The result is written where the first argument was, so a call replaces its
                    // argc values with one. Example: with base 9 the result lands at 9 and top
                    // becomes 9; a call without arguments had base top + 1, so the result is
                    // pushed.
                    this.top = frameBase;
                    this.stack[this.top] = result;
                    this.codeOffset = this.currentFunction * 3;
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 39:
                case 70: {
                    // native call; 70 stores the result in a local, 39 pushes it
                    short nativeId = GameUtil.readShort(bytecode, this.pc + 1);
                    // Operands after the signed 16-bit native id: an unsigned argument count, a
                    // keep-result flag and, for opcode 70, a four-byte local offset.
                    int argc = bytecode[this.pc + 3] & 0xff;
                    boolean keepResult = bytecode[this.pc + 4] == 1;
                    if (this.args.length < argc) {
                        this.args = new int[argc];
                    }
                    // Arguments are copied in push order, so argv[0] is the first one pushed, and
                    // they are popped before the native runs.
                    System.arraycopy(this.stack, this.top - argc + 1, this.args, 0, argc);
                    this.top -= argc;
                    int result;
                    // Any throwable from a native, a failed cast of a handle included, becomes
                    // result 0, so a failing native does not stop the script.
                    try {
                        int[] argv = this.args;
                        int value;
                        // Inside this labelled block a case that ends with break dispatch keeps
                        // its value, while a case that ends with a plain break leaves only the
                        // switch and reaches value = 0 below, so it returns 0.
                        dispatch: {
                            // Ids 16384 to 20479 go to the DeviceService host and ids below 4865 go to
                            // callNative. All other ids go to the switch below. A call in the
                            // first range on a host that is not a DeviceService fails the cast and yields
                            // 0.
                            if (nativeId >= 16384 && nativeId < 20480) {
                                // Only the argc arguments go over: the world function's locals
                                // follow them and must start at 0, not at stale buffer entries.
                                int[] passed = new int[argc];
                                System.arraycopy(argv, 0, passed, 0, argc);
                                value = ((DeviceService) this.host).call(nativeId, passed);
                            } else if (nativeId < 4865) {
                                // callNative gets the whole shared buffer and reads only the
                                // indexes its id needs.
                                value = this.callNative(nativeId, argv);
                            } else {
                                switch (nativeId) {
                                    case 4865: {
                                        // Installs a font sprite, a set of script names, a flag
                                        // array, a set of int keys and view settings in one call.
                                        // argv[4] must hold at least 21 ints, since element 20 is
                                        // read; elements 13, 17 and 19 are not used.
                                        GameConfig.spriteFont = (Sprite) this.resolve(argv[0]);
                                        Object[] keys = (Object[]) this.resolve(argv[1]);
                                        // cachedScripts and intKeys are cleared before being refilled, so
                                        // each call replaces the previous contents. Each key maps
                                        // to itself, giving set membership.
                                        GameConfig.cachedScripts.clear();
                                        for (int i = 0; i < keys.length; i++) {
                                            GameConfig.cachedScripts.put(keys[i], keys[i]);
                                        }
                                        GameConfig.flags = (int[]) this.resolve(argv[2]);
                                        GameConfig.intKeys.clear();
                                        int[] intKeyArray = (int[]) this.resolve(argv[3]);
                                        for (int i = 0; i < intKeyArray.length; i++) {
                                            GameConfig.intKeys.put(new Integer(intKeyArray[i]), new Integer(intKeyArray[i]));
                                        }
                                        int[] regs = (int[]) this.resolve(argv[4]);
                                        GameConfig.viewX = regs[0];
                                        GameConfig.viewY = regs[1];
                                        GameConfig.viewW = regs[2];
                                        GameConfig.viewH = regs[3];
                                        GameConfig.scrollX = regs[4];
                                        GameConfig.scrollY = regs[5];
                                        GameConfig.zoom = regs[6];
                                        GameConfig.pitch = regs[7];
                                        GameConfig.yaw = regs[8];
                                        GameConfig.roll = regs[9];
                                        GameConfig.lightX = regs[10];
                                        GameConfig.lightY = regs[11];
                                        GameConfig.lightZ = regs[12];
                                        GameConfig.fogNear = regs[14];
                                        GameConfig.fogFar = regs[15];
                                        GameConfig.fogColor = regs[16];
                                        GameConfig.ambient = regs[18];
                                        GameConfig.shadowDepth = regs[20];
                                        break;
                                    }
                                    case 4866:
                                        // Wraps sprites and a byte table into a DataBundle and
                                        // returns its rotating handle.
                                        value = this.register(new DataBundle((Sprite[]) this.resolve(argv[0]),
                                                (byte[]) this.resolve(argv[1])));
                                        break dispatch;
                                    case 4867: {
                                        SpriteAnimation anim;
                                        (anim = new SpriteAnimation((String) this.resolve(argv[0]))).setFrameSet((DataBundle) this.resolve(argv[1]));
                                        // The animation is created from the name, given the bundle
                                        // in argv[1], and only then registered.
                                        value = this.register(anim);
                                        break dispatch;
                                    }
                                    case 4868: {
                                        SpriteAnimation anim;
                                        (anim = (SpriteAnimation) this.resolve(argv[0])).play(argv[1], 0, -1, null);
                                        // Plays sequence argv[1] from 0 with -1 and no actor, then
                                        // marks the animation as playing.
                                        anim.setPlaying(true);
                                        break;
                                    }
                                    case 4869: {
                                        Object[] entries;
                                        // A fresh array is made, so later changes to the script's
                                        // array do not reach GameConfig.animations.
                                        GameConfig.animations = new SpriteAnimation[(entries = (Object[]) this.resolve(argv[0])).length];
                                        // The elements are copied into a SpriteAnimation array, so
                                        // every element has to be a SpriteAnimation or the copy
                                        // fails and the native yields 0.
                                        System.arraycopy(entries, 0, GameConfig.animations, 0, entries.length);
                                        break;
                                    }
                                    case 4870:
                                        // The kind is narrowed to a byte before queuing, and
                                        // enqueue's int result goes back to the script.
                                        value = GameConfig.resources.worker.enqueue((byte) argv[0], (String) this.resolve(argv[1]), null);
                                        break dispatch;
                                    case 4871:
                                        value = GameConfig.resources.worker.isDone(argv[0]) ? 1 : 0;
                                        break dispatch;
                                    case 4872:
                                        value = this.register(GameConfig.resources.worker.takeResult(argv[0]));
                                        break dispatch;
                                    case 4873:
                                        // Only exactly 1 mutes; any other value unmutes. The same
                                        // argv == 1 test turns ints into booleans throughout these
                                        // natives.
                                        GameConfig.sfxMuted = argv[0] == 1;
                                        break;
                                    case 4880:
                                        // Returns a handle to the name of entry argv[0] in the
                                        // animation array set by 4869.
                                        value = this.register(GameConfig.animations[argv[0]].getName());
                                        break dispatch;
                                    case 4881:
                                        value = GameWorld.archiveIndex;
                                        break dispatch;
                                    case 4882:
                                        value = GameWorld.mapSeed;
                                        break dispatch;
                                    case 4883:
                                        Logger.requestFile((String) this.resolve(argv[0]));
                                        break;
                                    case 4884:
                                        // 4884 sizes the frame-sheet table, 4885 fills one entry
                                        // and 4886 plays a copy of an entry, so entries have to be
                                        // set before they are copied.
                                        GameConfig.frameSheets = new SpriteAnimation[argv[0]];
                                        break;
                                    case 4885:
                                        GameConfig.frameSheets[argv[0]] = (SpriteAnimation) this.resolve(argv[1]);
                                        break;
                                    case 4886: {
                                        SpriteAnimation copy;
                                        (copy = GameConfig.frameSheets[argv[0]].copy())
                                                .play(argv[1], argv[2], argv[3], (Actor) this.resolve(argv[4]));
                                        // The stored sheet is copied first, and only the copy is
                                        // played and returned; the actor in argv[4] may be null.
                                        value = this.register(copy);
                                        break dispatch;
                                    }
                                    case 4887:
                                        ((SpriteAnimation) this.resolve(argv[0])).setAnchor(argv[1]);
                                        ((SpriteAnimation) this.resolve(argv[0])).setPaintMode(argv[2]);
                                        break;
                                    case 4888:
                                        // Returns a rotating handle to the bounds that
                                        // getGroupBounds returns for group argv[1].
                                        value = this.register(((SpriteAnimation) this.resolve(argv[0])).getGroupBounds(argv[1]));
                                        break dispatch;
                                    case 4889:
                                        value = GameWorld.mapSlot;
                                        break dispatch;
                                    case 4897:
                                        GameUtil.drawNestedRects((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                (int[]) this.resolve(argv[5]));
                                        break;
                                    case 4898:
                                        GameUtil.drawCornerSprites((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                (Sprite) this.resolve(argv[5]), argv[6]);
                                        break;
                                    case 4899:
                                        GameUtil.drawTiledHorizontal((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3],
                                                (Sprite) this.resolve(argv[4]), argv[5], argv[6]);
                                        break;
                                    case 4900:
                                        GameUtil.drawTiledVertical((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3],
                                                (Sprite) this.resolve(argv[4]), argv[5], argv[6]);
                                        break;
                                    case 4901:
                                        GameUtil.drawTiledGrid((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                (Sprite) this.resolve(argv[5]), argv[6], argv[7]);
                                        break;
                                    case 4902:
                                        ((SpriteAnimation) this.resolve(argv[0])).draw((Graphics) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    case 4913:
                                        // 4913 clears the overlay flag and its target, while 4915
                                        // ends the coordinate overlay started by 4914; the two
                                        // touch different fields.
                                        GameConfig.hasOverlay = false;
                                        GameConfig.overlayTarget = null;
                                        break;
                                    case 4914:
                                        GameConfig.overlayCoords = (int[]) this.resolve(argv[0]);
                                        GameConfig.overlayX = argv[1];
                                        GameConfig.overlayY = argv[2];
                                        // The offsets restart at 0 each time a new overlay begins.
                                        GameConfig.overlayOffsetX = 0;
                                        GameConfig.overlayOffsetY = 0;
                                        GameConfig.overlayActive = true;
                                        break;
                                    case 4915:
                                        GameConfig.overlayActive = false;
                                        GameConfig.overlayCoords = null;
                                        break;
                                    case 4916:
                                        // Replaces any previous emitter with one built from ten
                                        // ints; 4917 removes it, and 4918 does nothing while none
                                        // exists.
                                        GameConfig.activeEmitter = new ParticleEmitter(argv[0], argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break;
                                    case 4917:
                                        GameConfig.activeEmitter = null;
                                        break;
                                    case 4918:
                                        if (GameConfig.activeEmitter != null) {
                                            GameConfig.activeEmitter.setParameter(argv[0], argv[1]);
                                        }
                                        break;
                                    case 4919:
                                        GameWorld.entityTable = (OrderedMap) this.resolve(argv[0]);
                                        break;
                                    case 4920:
                                        // Writes entry 5 of the flag array, which must already be
                                        // set, for example by 4865.
                                        GameConfig.flags[5] = 1;
                                        break;
                                    case 4921:
                                        ResourceCache.clearAll();
                                        break;
                                    case 8192:
                                        // Reads the named resource as bytes and returns a rotating
                                        // handle to them.
                                        value = this.register(GameUtil.readResourceBytes((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 8193:
                                        // Requests suspension. execute checks the flag before the
                                        // next instruction, so the script stops right after this
                                        // call, with 0 already pushed if the call kept its result.
                                        // The run continues once setLastValue has replaced that 0
                                        // and dispatch is called with reference 3.
                                        this.interruptRequested = true;
                                        break;
                                    case 8194:
                                        // Puts argv[0] into the last saved stack slot of a
                                        // suspended run and marks it resumable; the run does not
                                        // continue until dispatch is called with reference 3.
                                        this.setLastValue(argv[0]);
                                        break;
                                    case 8195:
                                        // Integer.toHexString treats the value as unsigned: -1
                                        // gives ffffffff and 255 gives ff.
                                        value = this.register(Integer.toHexString(argv[0]));
                                        break dispatch;
                                    case 8196:
                                        // nowMillis divided by 1000 and narrowed to int.
                                        value = (int) (GameUtil.nowMillis() / 1000L);
                                        break dispatch;
                                    case 8208:
                                        value = this.register(GameUtil.split((String) this.resolve(argv[0]),
                                                ((String) this.resolve(argv[1])).charAt(0)));
                                        break dispatch;
                                    case 8210:
                                        RequestTask.debugFlag = true;
                                        break;
                                    case 8211:
                                        RequestTask.closeConnection();
                                        break;
                                    case 8212:
                                        ((RequestTask) this.resolve(argv[0])).response = null;
                                        break;
                                    case 8215:
                                        SanguoMIDlet.instance.platformRequest((String) this.resolve(argv[0]));
                                        break;
                                    case 8216:
                                        // Starts a mode-1 request on its own thread; no handle is
                                        // returned, so the task cannot be polled from the script.
                                        new Thread(new RequestTask((String) this.resolve(argv[0]), 1, this, false)).start();
                                        break;
                                    case 8217: {
                                        String url = (String) this.resolve(argv[0]);
                                        // A flag of 1 prefixes the URL with p. Headers and body
                                        // are attached before the thread starts, so the task has
                                        // them from its first step, and the returned handle lets
                                        // 8218 and 8227 poll it.
                                        if (argv[1] == 1) {
                                            url = new StringBuffer().append("p").append(url).toString();
                                        }
                                        RequestTask task;
                                        (task = new RequestTask(url, 0, this, false)).headers = (OrderedMap) this.resolve(argv[2]);
                                        task.postBody = (byte[]) this.resolve(argv[3]);
                                        new Thread(task).start();
                                        value = this.register(task);
                                        break dispatch;
                                    }
                                    case 8218:
                                        // Returns a handle to the task's current response field; a
                                        // null response gives 0.
                                        value = this.register(((RequestTask) this.resolve(argv[0])).response);
                                        break dispatch;
                                    case 8219: {
                                        // Same as 8217 except that true is passed as the last
                                        // constructor argument.
                                        String url = (String) this.resolve(argv[0]);
                                        if (argv[1] == 1) {
                                            url = new StringBuffer().append("p").append(url).toString();
                                        }
                                        RequestTask task;
                                        (task = new RequestTask(url, 0, this, true)).headers = (OrderedMap) this.resolve(argv[2]);
                                        task.postBody = (byte[]) this.resolve(argv[3]);
                                        new Thread(task).start();
                                        value = this.register(task);
                                        break dispatch;
                                    }
                                    case 8220:
                                        value = RequestTask.connection != null ? 1 : 0;
                                        break dispatch;
                                    case 8221:
                                        // Bitwise complement: 0 gives -1 and 5 gives -6.
                                        value = ~argv[0];
                                        break dispatch;
                                    case 8222:
                                        ((Graphics) this.resolve(argv[0])).drawLine(argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 8223:
                                        ((Graphics) this.resolve(argv[0]))
                                                .fillRoundRect(argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break;
                                    case 8224:
                                        GameUtil.drawOutlinedString((Graphics) this.resolve(argv[0]), (String) this.resolve(argv[1]), argv[2],
                                                argv[3], argv[4], argv[5], argv[6]);
                                        break;
                                    case 8225:
                                        GameUtil.drawThickOutlinedString((Graphics) this.resolve(argv[0]), (String) this.resolve(argv[1]),
                                                argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break;
                                    case 8226:
                                        // Joins the two strings with a newline into one argument
                                        // for a mode-2 request on its own thread.
                                        new Thread(new RequestTask(new StringBuffer().append((String) this.resolve(argv[0]))
                                                .append("\n").append((String) this.resolve(argv[1])).toString(), 2, this,
                                                false)).start();
                                        break;
                                    case 8227:
                                        value = ((RequestTask) this.resolve(argv[0])).state;
                                        break dispatch;
                                    case 8233:
                                        // Number of whole lines that fit below y argv[0]. Example:
                                        // screen height 320, y 40 and font height 20 give 14.
                                        value = (GameConfig.screenHeight - argv[0]) / RequestTask.fontHeight;
                                        break dispatch;
                                    case 8249: {
                                        // Any nonzero argument selects Graphics.DOTTED; zero
                                        // selects Graphics.SOLID.
                                        int style = argv[1] != 0 ? Graphics.DOTTED : Graphics.SOLID;
                                        ((Graphics) this.resolve(argv[0])).setStrokeStyle(style);
                                        break;
                                    }
                                    case 8251:
                                        GameUtil.drawFrame((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 8265: {
                                        // Wraps the text to width argv[4] with the shared font,
                                        // then draws each line from x argv[2] and y argv[3].
                                        String[] lines = GameUtil.wrapPlainText((String) this.resolve(argv[1]), argv[4], RequestTask.font);
                                        // Line i is drawn lineHeight * i below the first.
                                        for (int i = 0; i < lines.length; i++) {
                                            ((Graphics) this.resolve(argv[0]))
                                                    .drawString(lines[i], argv[2], argv[3] + RequestTask.fontHeight * i, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                    case 8267:
                                        value = this.register(GameWorld.player.payload);
                                        break dispatch;
                                    case 12289: {
                                        DataPacket packet;
                                        (packet = (DataPacket) this.resolve(argv[0])).finishWriting();
                                        packet.rewind();
                                        GameConfig.resources.receivedBytes = 0;
                                        packet.flagged = true;
                                        break;
                                    }
                                    case 12290: {
                                        Vector keys;
                                        // Copies the cache's keys into a new String array in
                                        // Vector order; a key that is not a String makes the copy
                                        // fail, and the native then yields 0.
                                        String[] messages = new String[(keys = GameConfig.resources.cache.keys()).size()];
                                        keys.copyInto(messages);
                                        value = this.register(messages);
                                        break dispatch;
                                    }
                                    case 12291:
                                        // Same call as 21825.
                                        GameWorld.setAnimateSprites(argv[0] == 1);
                                        break;
                                    case 12292:
                                        GameUtil.sendFileRequest((String) this.resolve(argv[0]));
                                        break;
                                    case 12293:
                                        // Same call as 21826.
                                        GameWorld.setStage(argv[0]);
                                        break;
                                    case 12294:
                                        value = GameConfig.resources.receivedBytes;
                                        break dispatch;
                                    case 12295:
                                        // Same call as 21795.
                                        GameWorld.setCacheWritesEnabled(argv[0] == 1);
                                        break;
                                    case 12296:
                                        value = GameConfig.stage;
                                        break dispatch;
                                    case 12297:
                                        GameConfig.resources.flush(true);
                                        break;
                                    case 12298:
                                        // Cache entries are keyed by the pair argv[0], argv[1]
                                        // through packKey. 12300 removes by the same pair.
                                        GameUtil.pendingPackets.put(GameUtil.packKey(argv[0], argv[1]), this.resolve(argv[2]));
                                        break;
                                    case 12299:
                                        // Removes every pending packet stored for argv[0],
                                        // whatever the second key.
                                        GameUtil.removePacketsOf(argv[0]);
                                        break;
                                    case 12300:
                                        GameUtil.pendingPackets.remove(GameUtil.packKey(argv[0], argv[1]));
                                        break;
                                    case 12301:
                                        GameUtil.pendingPackets.clear();
                                        break;
                                    case 12302: {
                                        Logger resources = GameConfig.resources;
                                        // The store is deleted and the record-store cache is
                                        // wiped, so memory matches an empty store.
                                        GameUtil.deleteRecordStore("clientdata.db");
                                        resources.cache.reset();
                                        break;
                                    }
                                    case 12316:
                                        // Lays out rich text for width argv[1] with the shared
                                        // font and returns a handle to the result.
                                        value = this.register(GameUtil.layoutRichText((String) this.resolve(argv[0]), argv[1], RequestTask.font, false));
                                        break dispatch;
                                    case 12336:
                                        GameUtil.drawSpriteText((Graphics) this.resolve(argv[0]), (Sprite) this.resolve(argv[1]), argv[2],
                                                (String) this.resolve(argv[3]), argv[4], argv[5], argv[6], argv[7]);
                                        break;
                                    case 12352:
                                        // Creates an empty String or Sprite array of length
                                        // argv[0]. It is registered, so it sits in a rotating
                                        // slot, unlike arrays made by opcode 56.
                                        value = this.register(new String[argv[0]]);
                                        break dispatch;
                                    case 12353:
                                        value = this.register(new Sprite[argv[0]]);
                                        break dispatch;
                                    case 12357:
                                        // 12357 and 12358 differ only in the boolean passed to
                                        // maxStringWidth.
                                        value = GameUtil.maxStringWidth((String[]) this.resolve(argv[0]), false);
                                        break dispatch;
                                    case 12358:
                                        value = GameUtil.maxStringWidth((String[]) this.resolve(argv[0]), true);
                                        break dispatch;
                                    case 12369:
                                        // Decompresses the byte array and returns a handle to the
                                        // result; a malformed input fails and yields 0.
                                        value = this.register(GameUtil.gunzip((byte[]) this.resolve(argv[0])));
                                        break dispatch;
                                    case 12370:
                                        value = RequestTask.requestQueue.size();
                                        break dispatch;
                                    case 12384:
                                        // Natives 12384 to 12388 add, query, remove and clear
                                        // TimedCache entries keyed by the int the script passes.
                                        value = TimedCache.add(argv[0]);
                                        break dispatch;
                                    case 12385:
                                        value = TimedCache.getPercentElapsed(argv[0]);
                                        break dispatch;
                                    case 12386:
                                        value = TimedCache.getSecondsRemaining(argv[0]);
                                        break dispatch;
                                    case 12387:
                                        TimedCache.remove(argv[0]);
                                        break;
                                    case 12388:
                                        TimedCache.clear();
                                        break;
                                    case 12400:
                                        // Copies argv[4] ints with System.arraycopy; a count of 0
                                        // or less skips the call entirely.
                                        if (argv[4] > 0) {
                                            System.arraycopy((int[]) this.resolve(argv[0]), argv[1], this.resolve(argv[2]),
                                                    argv[3], argv[4]);
                                        }
                                        break;
                                    case 12416:
                                        // Calls a function of the owning session by name with a
                                        // boxed int and an object and returns its int; the host
                                        // has to be a ScriptSession.
                                        value = ((ScriptSession) this.host).callFunction((String) this.resolve(argv[0]),
                                                new Object[]{new Integer(argv[1]), this.resolve(argv[2])});
                                        break dispatch;
                                    case 12418:
                                        ScriptSession.loadScript((String) this.resolve(argv[0]), (byte) 0);
                                        break;
                                    case 12419:
                                        ScriptSession.closeById(argv[0]);
                                        break;
                                    case 12420:
                                        // Creates a character from argv[0] with 0 as the second
                                        // argument and returns its handle.
                                        value = this.register(Character.create(argv[0], 0));
                                        break dispatch;
                                    case 12421:
                                        value = this.register(ScriptSession.currentName());
                                        break dispatch;
                                    case 12432: {
                                        DeviceService quest;
                                        // 1 only when the DeviceService for argv[0] exists, looked
                                        // up with false where 0x110D passes true, and has global
                                        // argv[1] set; otherwise 0.
                                        value = (quest = DeviceService.lookup(argv[0], false)) != null ? quest.isGlobalSet(argv[1]) ? 1 : 0 : 0;
                                        break dispatch;
                                    }
                                    case 12433:
                                        // Natives 12433 to 12436 give scripts a string builder:
                                        // create, append, set length and convert. The builder's
                                        // handle is rotating like any other.
                                        value = this.register(new StringBuffer());
                                        break dispatch;
                                    case 12434:
                                        ((StringBuffer) this.resolve(argv[0])).append((String) this.resolve(argv[1]));
                                        break;
                                    case 12435:
                                        ((StringBuffer) this.resolve(argv[0])).setLength(argv[1]);
                                        break;
                                    case 12436:
                                        value = this.register(((StringBuffer) this.resolve(argv[0])).toString());
                                        break dispatch;
                                    case 20481:
                                        ((Actor) this.resolve(argv[0])).addCommands((String[]) this.resolve(argv[1]));
                                        break;
                                    case 20482: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean visible = argv[1] == 1;
                                        actor.mover.setVisible(visible);
                                        break;
                                    }
                                    case 20483: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String animName = (String) this.resolve(argv[1]);
                                        // The key is "vmDataAnimate" followed by the name. The
                                        // animation ResourceCache left in the actor's table under
                                        // that key is moved onto the body.
                                        String key = new StringBuffer().append("vmDataAnimate").append(animName).toString();
                                        // The animation found under the key is handed to the body,
                                        // and the key is removed, so repeating the call with the
                                        // same name adds null.
                                        SpriteAnimation anim = (SpriteAnimation) actor.get(key);
                                        actor.mover.addEffect(anim);
                                        actor.remove(key);
                                        break;
                                    }
                                    case 20484: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        boolean show = argv[2] == 1;
                                        if (show) {
                                            // 1 enables the named effect; any other value disables
                                            // it.
                                            actor.mover.enableEffect(effect);
                                            break;
                                        }
                                        actor.mover.disableEffect(effect);
                                        break;
                                    }
                                    case 20485:
                                        ((Actor) this.resolve(argv[0]))
                                                .setEffectTexts((String) this.resolve(argv[1]), (String[]) this.resolve(argv[2]));
                                        break;
                                    case 20486:
                                        value = ((Actor) this.resolve(argv[0])).containsAllEffects((String[]) this.resolve(argv[1])) ? 1 : 0;
                                        break dispatch;
                                    case 20487: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        value = actor.mover.containsEffect(effect) ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20488:
                                        value = this.register(((Actor) this.resolve(argv[0])).mover.getEffectNames());
                                        break dispatch;
                                    case 20489:
                                        value = this.register(((Actor) this.resolve(argv[0])).title);
                                        break dispatch;
                                    case 20496: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String title = (String) this.resolve(argv[1]);
                                        actor.setTitle(title);
                                        break;
                                    }
                                    case 20497:
                                        value = ((Actor) this.resolve(argv[0])).team;
                                        break dispatch;
                                    case 20498: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int team = argv[1];
                                        actor.team = (byte) team;
                                        break;
                                    }
                                    case 20499:
                                        value = ((Actor) this.resolve(argv[0])).level;
                                        break dispatch;
                                    case 20500: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int level = argv[1];
                                        actor.level = level;
                                        break;
                                    }
                                    case 20501:
                                        value = ((Actor) this.resolve(argv[0])).hp;
                                        break dispatch;
                                    case 20502:
                                        value = ((Actor) this.resolve(argv[0])).mp;
                                        break dispatch;
                                    case 20503:
                                        value = ((Actor) this.resolve(argv[0])).maxHp;
                                        break dispatch;
                                    case 20504:
                                        value = ((Actor) this.resolve(argv[0])).maxMp;
                                        break dispatch;
                                    case 20505: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        // Returns a new two-element array, x then y, in a rotating
                                        // slot.
                                        value = this.register(new int[]{actor.mover.getPosX(), actor.mover.getPosY()});
                                        break dispatch;
                                    }
                                    case 20512: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int x = argv[1];
                                        int y = argv[2];
                                        actor.mover.setPosition(x, y);
                                        break;
                                    }
                                    case 20513:
                                        // 20513 and 20514 return elements 2 and 3 of the same
                                        // world-bounds array.
                                        value = ((Actor) this.resolve(argv[0])).mover.getWorldBounds()[2];
                                        break dispatch;
                                    case 20514:
                                        value = ((Actor) this.resolve(argv[0])).mover.getWorldBounds()[3];
                                        break dispatch;
                                    case 20515: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String text = (String) this.resolve(argv[1]);
                                        // Applies the text effect with three ints and the actor
                                        // itself, passing false.
                                        actor.mover.applyEffect(text, argv[2], argv[3], argv[4], actor, false);
                                        break;
                                    }
                                    case 20516: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        SpriteAnimation anim = (SpriteAnimation) this.resolve(argv[1]);
                                        int anchor = argv[2];
                                        int paintMode = argv[3];
                                        anim.setAnchor(anchor);
                                        anim.setPaintMode(paintMode);
                                        anim.setPlaying(true);
                                        // Timers are keyed by the animation's id. The id is
                                        // also returned, so 20528 can remove the timer later.
                                        actor.timers.put(new Integer(anim.getId()), anim);
                                        value = anim.getId();
                                        break dispatch;
                                    }
                                    case 20517:
                                        ((Actor) this.resolve(argv[0])).setSelectedNet(argv[1] == 1);
                                        break;
                                    case 20518:
                                        value = ((Actor) this.resolve(argv[0])).isActive() ? 1 : 0;
                                        break dispatch;
                                    case 20519:
                                        ((Actor) this.resolve(argv[0])).setSelectable(argv[1] == 1);
                                        break;
                                    case 20520:
                                        value = ((Actor) this.resolve(argv[0])).isSelectable() ? 1 : 0;
                                        break dispatch;
                                    case 20521:
                                        value = this.register(((Actor) this.resolve(argv[0])).getState());
                                        break dispatch;
                                    case 20528: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int id = argv[1];
                                        actor.timers.remove(new Integer(id));
                                        break;
                                    }
                                    case 20529: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int kind = argv[1];
                                        String text = (String) this.resolve(argv[2]);
                                        // The kind is narrowed to a byte; 20530 takes the same
                                        // first arguments plus four more.
                                        actor.mover.addMissile((byte) kind, text, argv[3], argv[4], argv[5], argv[6], argv[7], argv[8]);
                                        break;
                                    }
                                    case 20530: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int kind = argv[1];
                                        String text = (String) this.resolve(argv[2]);
                                        actor.mover.addAnimatedMissile((byte) kind, text, argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                argv[9], argv[10], argv[11], argv[12]);
                                        break;
                                    }
                                    case 20531: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int first = argv[1];
                                        int second = argv[2];
                                        // Uses the body's current direction as the first argument,
                                        // so the effect follows whatever direction is set when the
                                        // call runs.
                                        actor.mover.addTickEffect(actor.mover.getDirection(), first, second);
                                        break;
                                    }
                                    case 20532: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean interactive = argv[1] == 1;
                                        actor.interactive = interactive;
                                        // As in stopMoving, the leg ends with its end animation only
                                        // when the actor is not interactive.
                                        actor.mover.mover.finishLeg(!actor.interactive);
                                        break;
                                    }
                                    case 20533: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        actor.moveAnim = argv[1];
                                        actor.moveEndAnim = argv[2];
                                        actor.pathAnim = argv[3];
                                        // The six animation ids are stored in the order move, move
                                        // end, path, path end, idle and path idle.
                                        actor.pathEndAnim = argv[4];
                                        actor.idleAnim = argv[5];
                                        actor.pathIdleAnim = argv[6];
                                        // The mover's layer bases follow the new first pair.
                                        actor.mover.mover.layerBase = actor.moveAnim;
                                        actor.mover.mover.layerBaseAlt = actor.moveEndAnim;
                                        break;
                                    }
                                    case 20534: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int[] colors = new int[6];
                                        colors[0] = argv[1];
                                        colors[1] = argv[2];
                                        colors[2] = argv[3];
                                        colors[3] = argv[4];
                                        colors[4] = argv[5];
                                        colors[5] = argv[6];
                                        // The six colours are copied into a new array, so later
                                        // changes to argv do not reach the actor.
                                        actor.colors = colors;
                                        break;
                                    }
                                    case 20535: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String text = (String) this.resolve(argv[1]);
                                        int color = argv[2];
                                        Object iconName = this.resolve(argv[3]);
                                        int[] stats = (int[]) this.resolve(argv[4]);
                                        // A null sprite name adds the caption with no icon and no
                                        // stats instead of resolving one.
                                        if (iconName == null) {
                                            actor.mover.addCaption(text, color, null, null);
                                            break;
                                        }
                                        actor.mover.addCaption(text, color, (Sprite) GameUtil.getGlobal((String) iconName), stats);
                                        break;
                                    }
                                    case 20536:
                                        ((Actor) this.resolve(argv[0])).mover.clearCaptions();
                                        break;
                                    case 20537: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean animated = argv[1] == 1;
                                        actor.mover.setAnimated(animated);
                                        break;
                                    }
                                    case 20544: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean autoAttack = argv[1] == 1;
                                        actor.mover.setAutoAttack(autoAttack);
                                        break;
                                    }
                                    case 20545:
                                        value = ((Actor) this.resolve(argv[0])).extraX;
                                        break dispatch;
                                    case 20546:
                                        value = ((Actor) this.resolve(argv[0])).extraY;
                                        break dispatch;
                                    case 20547:
                                        value = ((Actor) this.resolve(argv[0])).unitId;
                                        break dispatch;
                                    case 20548:
                                        value = ((Actor) this.resolve(argv[0])).mover.getDirection();
                                        break dispatch;
                                    case 20549: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        value = this.register(actor.mover.getEffect(effect));
                                        break dispatch;
                                    }
                                    case 20550: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int event = argv[1];
                                        Object data = this.resolve(argv[2]);
                                        actor.sendCommand(event, data);
                                        break;
                                    }
                                    case 20551: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int speed = argv[1];
                                        int targetX = argv[2];
                                        int targetY = argv[3];
                                        int facing = argv[4];
                                        int[] route = (int[]) this.resolve(argv[5]);
                                        boolean flag = argv[6] == 1;
                                        boolean moved = false;
                                        // Any current movement is stopped first, even when no
                                        // route is planned afterwards.
                                        actor.stopMoving();
                                        if (GameWorld.renderer != null) {
                                            // A negative value takes the body's base stat.
                                            if (facing < 0) {
                                                facing = actor.mover.getBaseSpeed();
                                            }
                                            // This yields 1 only when planRoute finds a route. With
                                            // no map loaded it yields 0.
                                            moved = actor.planRoute(actor.mover.getPosX(), actor.mover.getPosY(), targetX, targetY, speed, facing, -1, route, flag);
                                        }
                                        value = moved ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20552: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int speed = argv[1];
                                        int facing = argv[2];
                                        Actor target = (Actor) this.resolve(argv[3]);
                                        int[] route = (int[]) this.resolve(argv[4]);
                                        boolean flag = argv[5] == 1;
                                        boolean moved = false;
                                        actor.stopMoving();
                                        if (GameWorld.renderer != null) {
                                            if (facing < 0) {
                                                facing = actor.mover.getBaseSpeed();
                                            }
                                            // The destination is the target actor's position at
                                            // the time of the call.
                                            int fromX = actor.mover.getPosX();
                                            int fromY = actor.mover.getPosY();
                                            int toX = target.mover.getPosX();
                                            int toY = target.mover.getPosY();
                                            moved = actor.planRoute(fromX, fromY, toX, toY, speed, facing, target.unitId, route, flag);
                                        }
                                        value = moved ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20553:
                                        ((Actor) this.resolve(argv[0])).stopMoving();
                                        break;
                                    case 20560: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int facing = argv[1];
                                        actor.mover.setDirection(facing);
                                        // Direction and facing are set to the same value.
                                        actor.mover.setFacing(facing);
                                        break;
                                    }
                                    case 20561: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int targetId = argv[1];
                                        boolean notify = argv[2] == 1;
                                        Actor target;
                                        if ((target = GameWorld.findActorById(targetId)) != null) {
                                            // The target's mover result buffer is reused as the
                                            // output of directionFromDelta. Element 0 is then used
                                            // as direction and direction, element 1 as anim state.
                                            int[] direction = target.mover.mover.result;
                                            GameUtil.directionFromDelta(actor.mover.getDirection(), actor.mover.getAnimState(), actor.mover.getPosX(),
                                                    actor.mover.getPosY(), target.mover.getPosX(), target.mover.getPosY(), direction);
                                            // An active (walking) body keeps its direction but
                                            // still takes the new direction and anim state.
                                            if (!actor.mover.isActive()) {
                                                actor.mover.setDirection(direction[0]);
                                            }
                                            actor.mover.setFacing(direction[0]);
                                            actor.mover.setAnimState(direction[1]);
                                            if (notify) {
                                                actor.sendCommand(10040, null);
                                            }
                                        }
                                        break;
                                    }
                                    case 20562:
                                        value = this.register(((Actor) this.resolve(argv[0])).payload);
                                        break dispatch;
                                    case 20563:
                                        value = ((Actor) this.resolve(argv[0])).mover.getBaseSpeed();
                                        break dispatch;
                                    case 20564: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int speed = argv[1];
                                        actor.mover.setBaseSpeed(speed);
                                        break;
                                    }
                                    case 20565:
                                        value = ((Actor) this.resolve(argv[0])).mover.getAnimState();
                                        break dispatch;
                                    case 20566: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int animState = argv[1];
                                        actor.mover.setAnimState(animState);
                                        break;
                                    }
                                    case 20567:
                                        ((Actor) this.resolve(argv[0])).setHidden(argv[1] == 1);
                                        break;
                                    case 20568:
                                        value = ((Actor) this.resolve(argv[0])).getSubState();
                                        break dispatch;
                                    case 20569:
                                        ((Actor) this.resolve(argv[0])).setSubState(argv[1]);
                                        break;
                                    case 20576:
                                        value = ((Actor) this.resolve(argv[0])).mover.getFacing();
                                        break dispatch;
                                    case 20577: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int facing = argv[1];
                                        if (facing < 0) {
                                            // A negative facing copies the current direction
                                            // instead.
                                            actor.mover.setFacing(actor.mover.getDirection());
                                            break;
                                        }
                                        actor.mover.setFacing(facing);
                                        break;
                                    }
                                    case 20578:
                                        value = ((Actor) this.resolve(argv[0])).mover.isActive() ? 1 : 0;
                                        break dispatch;
                                    case 20579: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean blocking = argv[1] == 1;
                                        actor.blocking = blocking;
                                        break;
                                    }
                                    case 20580:
                                        value = ((Actor) this.resolve(argv[0])).blocking ? 1 : 0;
                                        break dispatch;
                                    case 20581:
                                        value = this.register(((Actor) this.resolve(argv[0])).tokens);
                                        break dispatch;
                                    case 20582: {
                                        Actor actor;
                                        // The position is recorded only when lastPos is null, so
                                        // later calls keep the first recorded point.
                                        if ((actor = (Actor) this.resolve(argv[0])).lastPos == null) {
                                            actor.lastPos = new int[2];
                                            actor.lastPos[0] = actor.mover.getPosX();
                                            actor.lastPos[1] = actor.mover.getPosY();
                                        }
                                        break;
                                    }
                                    case 20583: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        // The listener table is used as a set of boxed ints: 20584
                                        // maps each key to itself, 20585 removes one and 20592
                                        // clears them all.
                                        value = actor.listeners.get(new Integer(flag)) != null ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20584: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        Integer key = new Integer(flag);
                                        actor.listeners.put(key, key);
                                        break;
                                    }
                                    case 20585: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        actor.listeners.remove(new Integer(flag));
                                        break;
                                    }
                                    case 20592:
                                        ((Actor) this.resolve(argv[0])).listeners.clear();
                                        break;
                                    case 20593:
                                        ((Actor) this.resolve(argv[0]))
                                                .setPath(argv[1] == 1, argv[2], argv[3], argv[4], (int[]) this.resolve(argv[5]));
                                        break;
                                    case 20594: {
                                        Actor actor;
                                        // When points are queued, the actor is first moved to the
                                        // last one, so clearing the queue leaves it where the
                                        // queue would have ended.
                                        if ((actor = (Actor) this.resolve(argv[0])).childQueue.size() > 0) {
                                            int[] last = (int[]) actor.childQueue.lastElement();
                                            actor.mover.setPosition(last[0], last[1]);
                                        }
                                        actor.clearQueue();
                                        break;
                                    }
                                    case 20595:
                                        value = ((Actor) this.resolve(argv[0])).mover.getSpeedBonus();
                                        break dispatch;
                                    case 20596: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int bonus = argv[1];
                                        actor.mover.setSpeedBonus(bonus);
                                        break;
                                    }
                                    case 20597: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        actor.mover.startEffect(effect);
                                        break;
                                    }
                                    case 20598: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String label = (String) this.resolve(argv[1]);
                                        int color = argv[2];
                                        actor.mover.setCaption(label, color);
                                        break;
                                    }
                                    case 20599:
                                        ((Actor) this.resolve(argv[0])).mover.sortEffects();
                                        break;
                                    case 20600:
                                        value = ((Actor) this.resolve(argv[0])).dead ? 1 : 0;
                                        break dispatch;
                                    case 20601:
                                        ((Actor) this.resolve(argv[0])).setPaused(argv[1] == 1);
                                        break;
                                    case 20608:
                                        ((Actor) this.resolve(argv[0])).setLocked(argv[1] == 1);
                                        break;
                                    case 20609:
                                        value = ((Actor) this.resolve(argv[0])).highlighted ? 1 : 0;
                                        break dispatch;
                                    case 20610: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean highlighted = argv[1] == 1;
                                        actor.highlighted = highlighted;
                                        break;
                                    }
                                    case 20611:
                                        ((Actor) this.resolve(argv[0]))
                                                .setEffectStatsAll((String) this.resolve(argv[1]), argv[2], (int[]) this.resolve(argv[3]),
                                                argv[4], (int[]) this.resolve(argv[5]));
                                        break;
                                    case 20612: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        actor.mover.removeEffect(effect);
                                        // Removes the effect from the body and also unregisters
                                        // the actor's listener for it.
                                        ResourceCache.removeListener(actor, effect, false);
                                        break;
                                    }
                                    case 20613: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int[] pattern = (int[]) this.resolve(argv[1]);
                                        int[] layout = new int[pattern.length];
                                        // The pattern is copied, so the layout does not change
                                        // when the script edits its array later.
                                        System.arraycopy(pattern, 0, layout, 0, pattern.length);
                                        actor.mover.setLayout(layout);
                                        break;
                                    }
                                    case 20614: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean marked = argv[1] == 1;
                                        // Marking is ignored while the actor is locked; 20616 sets
                                        // the lock and 20617 reads it.
                                        if (!actor.locked) {
                                            actor.marked = marked;
                                        }
                                        break;
                                    }
                                    case 20615:
                                        value = ((Actor) this.resolve(argv[0])).marked ? 1 : 0;
                                        break dispatch;
                                    case 20616: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int locked = argv[1];
                                        actor.locked = locked == 1;
                                        break;
                                    }
                                    case 20617:
                                        value = ((Actor) this.resolve(argv[0])).locked ? 1 : 0;
                                        break dispatch;
                                    case 20737:
                                        GameWorld.player.handleLastAttacker();
                                        break;
                                    case 20738:
                                        GameWorld.player.setNeedsRetarget(argv[0] == 1);
                                        break;
                                    case 20739:
                                        value = GameWorld.player.getTargetType();
                                        break dispatch;
                                    case 20740:
                                        value = GameWorld.player.getTargetIndex();
                                        break dispatch;
                                    case 20741:
                                        value = this.register(GameWorld.player.getTargetName());
                                        break dispatch;
                                    case 20742:
                                        value = this.register(GameWorld.player.getTarget());
                                        break dispatch;
                                    case 20743:
                                        value = GameWorld.player.getTargetState();
                                        break dispatch;
                                    case 20744:
                                        GameWorld.player.setAutoTarget(argv[0] == 1);
                                        break;
                                    case 20745:
                                        value = GameWorld.player.isAutoTarget() ? 1 : 0;
                                        break dispatch;
                                    case 20746:
                                        // Yields -1 when there is no target, otherwise its kind.
                                        value = GameWorld.player.target == null ? -1 : (int) GameWorld.player.target.kind;
                                        break dispatch;
                                    case 20747:
                                        value = GameWorld.player.moving ? 1 : 0;
                                        break dispatch;
                                    case 20748:
                                        // Yields -1 with no target; otherwise 1 when the target is
                                        // ready and 0 when not.
                                        value = GameWorld.player.target == null ? -1 : GameWorld.player.target.ready ? 1 : 0;
                                        break dispatch;
                                    case 20752:
                                        // 20752 sets auto-fire and, by falling into 20753, returns
                                        // the state read back afterwards.
                                        GameWorld.player.setAutoFire(argv[0] == 1);
                                        // falls through
                                    case 20753:
                                        value = GameWorld.player.isAutoFire() ? 1 : 0;
                                        break dispatch;
                                    case 20754:
                                        GameWorld.player.setStrictMode(argv[0] == 1);
                                        break;
                                    case 20755:
                                        GameWorld.player.setHidden(argv[0] == 1);
                                        break;
                                    case 20756:
                                        GameWorld.player.clearTarget();
                                        break;
                                    case 20757:
                                        GameWorld.player.setTargetById(argv[0]);
                                        break;
                                    case 20758:
                                        TargetSelector.applyConfig(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                argv[9]);
                                        break;
                                    case 20759:
                                        GameWorld.player.setHeldDirection(argv[0]);
                                        break;
                                    case 20760:
                                        GameWorld.player.selectById(argv[0]);
                                        break;
                                    case 20993:
                                        value = this.register(((Fixture) this.resolve(argv[0])).modelFile);
                                        break dispatch;
                                    case 20994: {
                                        Fixture creature = (Fixture) this.resolve(argv[0]);
                                        int resourceId = argv[1];
                                        // The model file name is the decimal id followed by .ctn,
                                        // for example 12.ctn; command 10010 is then sent to the
                                        // fixture without data.
                                        creature.modelFile = new StringBuffer().append(String.valueOf(resourceId)).append(".ctn")
                                                .toString();
                                        creature.sendCommand(10010, null);
                                        break;
                                    }
                                    case 20995: {
                                        Fixture creature = (Fixture) this.resolve(argv[0]);
                                        int questId = argv[1];
                                        creature.questId = questId;
                                        break;
                                    }
                                    case 20996:
                                        value = ((Fixture) this.resolve(argv[0])).questId;
                                        break dispatch;
                                    case 20997:
                                        value = ((Fixture) this.resolve(argv[0])).isDirectional() ? 1 : 0;
                                        break dispatch;
                                    case 20998: {
                                        Fixture creature;
                                        // Yields 0 when no model file is set; otherwise the
                                        // frame count of the effect found under that name.
                                        value = (creature = (Fixture) this.resolve(argv[0])).modelFile != null
                                                ? creature.mover.getEffect(creature.modelFile).getFrameCount() : 0;
                                        break dispatch;
                                    }
                                    case 20999: {
                                        Fixture creature = (Fixture) this.resolve(argv[0]);
                                        boolean solid = argv[1] == 1;
                                        creature.solid = solid;
                                        break;
                                    }
                                    case 21249:
                                        ((MenuItem) this.resolve(argv[0])).release();
                                        break;
                                    case 21250:
                                        ((MenuItem) this.resolve(argv[0])).setPosition(argv[1], argv[2]);
                                        break;
                                    case 21251:
                                        ((MenuItem) this.resolve(argv[0])).setClip(argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 21252:
                                        ((MenuItem) this.resolve(argv[0])).setVisible(argv[1] == 1);
                                        break;
                                    case 21253:
                                        ((MenuItem) this.resolve(argv[0])).setFrame(argv[1]);
                                        break;
                                    case 21254:
                                        ((MenuItem) this.resolve(argv[0])).setAutoUpdate(argv[1] == 1);
                                        break;
                                    case 21255:
                                        value = ((MenuItem) this.resolve(argv[0])).getId();
                                        break dispatch;
                                    case 21256:
                                        value = this.register(((MenuItem) this.resolve(argv[0])).getOwner());
                                        break dispatch;
                                    case 21505: {
                                        Character character = (Character) this.resolve(argv[0]);
                                        boolean notify = argv[1] == 1;
                                        character.notifyOnChange = notify;
                                        // A character the server has already removed, kept only
                                        // while the script asked to be notified, is removed from
                                        // GameWorld once that request is dropped.
                                        if (!character.notifyOnChange && character.waitingReply) {
                                            GameWorld.removeActor(character, false);
                                        }
                                        break;
                                    }
                                    case 21506:
                                        value = ((Character) this.resolve(argv[0])).notifyOnChange ? 1 : 0;
                                        break dispatch;
                                    case 21507:
                                        value = ((Character) this.resolve(argv[0])).pendingRemove ? 1 : 0;
                                        break dispatch;
                                    case 21761:
                                        value = this.register(GameWorld.spawnSpriteAt(argv[0], argv[1], argv[2]));
                                        break dispatch;
                                    case 21762:
                                        GameWorld.applyIntArray((DeviceService) this.resolve(argv[0]), (int[]) this.resolve(argv[1]));
                                        break;
                                    case 21763:
                                        value = this.register(GameWorld.spawnSprite((Actor) this.resolve(argv[0]), argv[1]));
                                        break dispatch;
                                    case 21766:
                                        // Hands the packet to GameWorld for dispatch; the packet
                                        // is not rewound here.
                                        GameWorld.dispatchMessage((DataPacket) this.resolve(argv[0]));
                                        break;
                                    case 21767:
                                        GameWorld.setMinimapShown(argv[0] == 1);
                                        break;
                                    case 21768:
                                        value = this.register(GameWorld.getCharacters());
                                        break dispatch;
                                    case 21769:
                                        value = GameWorld.getTargetDistance();
                                        break dispatch;
                                    case 21776:
                                        GameWorld.configureSpawn(argv[0], argv[1], argv[2], argv[3]);
                                        break;
                                    case 21777:
                                        GameWorld.linkActors(argv[0], argv[1]);
                                        break;
                                    case 21778:
                                        GameWorld.detachPlayer();
                                        break;
                                    case 21779:
                                        value = GameWorld.isTargetSelected() ? 1 : 0;
                                        break dispatch;
                                    case 21780:
                                        value = this.register(GameWorld.getAllActors());
                                        break dispatch;
                                    case 21781:
                                        value = GameWorld.getCurrentMapId();
                                        break dispatch;
                                    case 21782:
                                        GameWorld.notifyQuests((Actor) this.resolve(argv[0]));
                                        break;
                                    case 21783:
                                        GameWorld.removeActor((Actor) this.resolve(argv[0]));
                                        break;
                                    case 21784:
                                        value = this.register(GameWorld.getCurrentMapName());
                                        break dispatch;
                                    case 21785:
                                        value = GameWorld.getMessageQueueSize();
                                        break dispatch;
                                    case 21792:
                                        value = GameWorld.getEventQueueSize();
                                        break dispatch;
                                    case 21793:
                                        value = GameWorld.getDistance((Actor) this.resolve(argv[0]), (Actor) this.resolve(argv[1]));
                                        break dispatch;
                                    case 21794:
                                        // argv[0] is not read; the id comes from argv[1] and the
                                        // flag from argv[2].
                                        GameWorld.removeActorById(argv[1], argv[2] == 1);
                                        break;
                                    case 21795:
                                        GameWorld.setCacheWritesEnabled(argv[0] == 1);
                                        break;
                                    case 21796:
                                        GameWorld.setHighlightEnabled(argv[0] == 1);
                                        break;
                                    case 21797:
                                        value = this.register(GameWorld.getMinimapSize());
                                        break dispatch;
                                    case 21798:
                                        value = GameWorld.hasEntity(argv[0]) ? 1 : 0;
                                        break dispatch;
                                    case 21799:
                                        value = GameWorld.startQuestWithValues(argv[0], argv[1], argv[2], argv[3], (byte[]) this.resolve(argv[4]));
                                        break dispatch;
                                    case 21800:
                                        GameWorld.handQuestValues(argv[0], argv[1], argv[2], argv[3]);
                                        break;
                                    case 21801:
                                        GameWorld.endQuest(argv[0], argv[1], argv[2]);
                                        break;
                                    case 21808:
                                        value = GameWorld.startQuest(argv[0], (byte[]) this.resolve(argv[1]));
                                        break dispatch;
                                    case 21809:
                                        GameWorld.handQuestValues(argv[0], argv[1], argv[2]);
                                        break;
                                    case 21810:
                                        value = this.register(GameWorld.callQuestForString(argv[0], (String) this.resolve(argv[1])));
                                        break dispatch;
                                    case 21811:
                                        GameWorld.setQuestState(argv[0], argv[1]);
                                        break;
                                    case 21812:
                                        value = GameWorld.getQuestState(argv[0]);
                                        break dispatch;
                                    case 21813:
                                        GameWorld.dropFinishedQuests();
                                        break;
                                    case 21814:
                                        value = this.register(GameWorld.dispatchEvent(argv[0], this.resolve(argv[1]), (String) this.resolve(argv[2]),
                                                (String) this.resolve(argv[3])));
                                        break dispatch;
                                    case 21815:
                                        value = this.register(GameWorld.notifyListeners(argv[0], this.resolve(argv[1]),
                                                (String[]) this.resolve(argv[2]), (String) this.resolve(argv[3])));
                                        break dispatch;
                                    case 21816:
                                        value = this.register(GameWorld.randomPoints(argv[0], argv[1], argv[2], argv[3], argv[4]));
                                        break dispatch;
                                    case 21817:
                                        GameConfig.targetMode = argv[0];
                                        break;
                                    case 21824:
                                        value = GameWorld.isReady() ? 1 : 0;
                                        break dispatch;
                                    case 21825:
                                        GameWorld.setAnimateSprites(argv[0] == 1);
                                        break;
                                    case 21826:
                                        GameWorld.setStage(argv[0]);
                                        break;
                                    case 21827:
                                        GameWorld.setMinimapAlpha(argv[0]);
                                        break;
                                    case 21828:
                                        GameUtil.sendPosition(GameWorld.player.mover.getDirection(), GameWorld.player.mover.getPosX(),
                                                GameWorld.player.mover.getPosY(), GameWorld.player.getSubState());
                                        break;
                                    case 21829:
                                        GameConfig.markerX = argv[0];
                                        GameConfig.markerY = argv[1];
                                        break;
                                    case 21830:
                                        if (GameWorld.renderer != null) {
                                            GameWorld.renderer.ensureLoaded();
                                        }
                                        break;
                                    case 21831:
                                        if (GameWorld.renderer != null) {
                                            GameWorld.renderer.unload();
                                        }
                                        break;
                                    case 21832:
                                        GameConfig.autoMode = argv[0] == 1;
                                        break;
                                    case 22017:
                                        GameWorld.eventHub.setPhase(argv[0]);
                                        break;
                                    case 22018:
                                        value = GameWorld.eventHub.addFont((Sprite) this.resolve(argv[0]));
                                        break dispatch;
                                    case 22019:
                                        GameWorld.eventHub.removeFont(argv[0]);
                                        break;
                                    case 22020:
                                        value = GameWorld.eventHub.addImage(argv[0], argv[1]);
                                        break dispatch;
                                    case 22021:
                                        value = GameWorld.eventHub.addPicture(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22022:
                                        value = GameWorld.eventHub.addFrameSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22023:
                                        GameWorld.eventHub.moveElement(argv[0], argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 22024:
                                        value = GameWorld.eventHub.addOutlineRect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22025:
                                        value = GameWorld.eventHub.addFilledRect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22032:
                                        value = GameWorld.eventHub.addLine(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22033:
                                        value = GameWorld.eventHub.addProgressBar(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22034:
                                        GameWorld.eventHub.updateTimer(argv[0], argv[1], argv[2]);
                                        break;
                                    case 22035:
                                        GameWorld.eventHub.setBlinkMode(argv[0]);
                                        break;
                                    case 22036:
                                        GameWorld.eventHub.clearElements();
                                        break;
                                    case 22037:
                                        value = GameWorld.eventHub.addLabel(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22038:
                                        GameWorld.eventHub.setLabelText(argv[0], argv[1]);
                                        break;
                                    case 22039:
                                        value = GameWorld.eventHub.addAnimatedSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22040:
                                        value = GameWorld.eventHub.addCyclingSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                (int[]) this.resolve(argv[7]));
                                        break dispatch;
                                    case 22041:
                                        value = GameWorld.eventHub.addBlinkingSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22048:
                                        GameWorld.eventHub.removeElement(argv[0]);
                                        break;
                                    case 22049:
                                        value = GameWorld.eventHub.addCenteredSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22050:
                                        GameWorld.eventHub.setProgress(argv[0], argv[1], argv[2]);
                                        break;
                                    case 22051:
                                        value = GameWorld.eventHub.addCounter(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22052:
                                        GameWorld.eventHub.addPopupText(argv[0], argv[1], argv[2], (String) this.resolve(argv[3]), argv[4]);
                                        break;
                                    case 22053:
                                        GameWorld.eventHub.addEffect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break;
                                    case 22054:
                                        value = GameWorld.eventHub.addPanelAlignedSprite(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22056:
                                        value = GameWorld.eventHub.addListPanel(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22064:
                                        GameWorld.eventHub.appendText(argv[0], (String) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    case 22065:
                                        GameWorld.eventHub.setRightText(argv[0], (String) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    case 22066:
                                        GameWorld.eventHub.setStatusLine(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break;
                                    case 22067:
                                        value = GameWorld.eventHub.addFormattedText((String) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22068:
                                        GameWorld.eventHub.setLeftPanelColor(argv[0]);
                                        break;
                                    case 22069:
                                        value = GameWorld.eventHub.addBox(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22070:
                                        value = GameWorld.eventHub.createGroup();
                                        break dispatch;
                                    case 22071:
                                        GameWorld.eventHub.addGroupElement(argv[0], (byte) argv[1], argv[2], (byte) argv[3], (byte) argv[4],
                                                (short) argv[5], (short) argv[6], (short) argv[7], (short) argv[8],
                                                argv[9], argv[10], this.resolve(argv[11]), this.resolve(argv[12]), argv[13], argv[14]);
                                        break;
                                    case 22072:
                                        value = GameWorld.eventHub.instantiateGroup(argv[0], (short) argv[1], (short) argv[2],
                                                (int[]) this.resolve(argv[3]),
                                                (Object[]) this.resolve(argv[4]));
                                        break dispatch;
                                    case 22073:
                                        GameWorld.eventHub.applyGroupToRange(argv[0], argv[1], (short) argv[2], (short) argv[3],
                                                (int[]) this.resolve(argv[4]),
                                                (Object[]) this.resolve(argv[5]));
                                        break;
                                    case 22074:
                                        GameWorld.eventHub.removeGroupRange(argv[0], argv[1]);
                                        break;
                                    case 22075:
                                        GameWorld.eventHub.setPosition(argv[0], (short) argv[1], (short) argv[2]);
                                        break;
                                    case 22076:
                                        EventHub.fillArray((int[]) this.resolve(argv[0]), argv[1]);
                                        break;
                                    case 22077:
                                        ScriptSession.moveToTop((String) this.resolve(argv[0]));
                                        break;
                                    case 22078:
                                        GameWorld.eventHub.setRightPanelColor(argv[0]);
                                        break;
                                    case 22079:
                                        GameWorld.eventHub.freeSlot(argv[0]);
                                        break;
                                    case 22080: {
                                        // Component handles are looked up through findNode
                                        // rather than resolve.
                                        CityBuilding building = (CityBuilding) this.findNode(argv[0]);
                                        // Sets the building's overlay flag without touching
                                        // overlayColor, which 0x1276 sets together with the flag.
                                        boolean showOverlay = argv[1] == 1;
                                        building.showOverlay = showOverlay;
                                        break;
                                    }
                                    case 22081:
                                        value = GameWorld.eventHub.addRightPanel(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22082:
                                        value = this.register(GameWorld.eventHub.getElementBounds(argv[0]));
                                        break dispatch;
                                    case 22083:
                                        value = EventHub.containsPoint(argv[0], argv[1], (int[]) this.resolve(argv[2])) ? 1 : 0;
                                        break dispatch;
                                    case 22084:
                                        if (GameWorld.eventHub != null) {
                                            GameWorld.eventHub.addHitZone(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5] == 1, argv[6],
                                                    argv[7]);
                                        }
                                        break;
                                    case 22085:
                                        if (GameWorld.eventHub != null) {
                                            GameWorld.eventHub.removeHitZone(argv[0]);
                                        }
                                        break;
                                    case 22086:
                                        GameWorld.eventHub.notifyHitZones(argv[0], argv[1] == 1);
                                        break;
                                    case 22087:
                                        GameWorld.eventHub.clearHitZones();
                                        break;
                                    case 22088:
                                        value = GameWorld.cameraX;
                                        break dispatch;
                                    case 22089:
                                        value = GameWorld.cameraY;
                                        break dispatch;
                                    case 22096:
                                        value = GameWorld.renderer != null ? GameWorld.renderer.mapData.width : -1;
                                        break dispatch;
                                    case 22097:
                                        value = GameWorld.renderer != null ? GameWorld.renderer.mapData.height : -1;
                                        break dispatch;
                                    case 22272:
                                        value = this.register(GameUtil.joinStrings((Vector) this.resolve(argv[0])));
                                        break dispatch;
                                    case 22295: {
                                        LayoutContainer list;
                                        GameObject entry;
                                        // Yields 0 when the component is missing or nothing is
                                        // selected; otherwise a handle to the entry's name.
                                        value = (list = (LayoutContainer) this.findNode(argv[0])) != null
                                                ? (entry = list.getSelectedEntry()) != null ? this.register(entry.name) : 0 : 0;
                                        break dispatch;
                                    }
                                    case 22296: {
                                        GameObject component;
                                        // 1 only when the component exists and is a
                                        // LayoutContainer; 22297 tests for TextWidget the same
                                        // way.
                                        value = (component = this.findNode(argv[0])) != null && component instanceof LayoutContainer ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 22297: {
                                        GameObject component;
                                        value = (component = this.findNode(argv[0])) != null && component instanceof TextWidget ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 22298: {
                                        GameObject component;
                                        if ((component = this.findNode(argv[0])) != null) {
                                            // A component's userData may be null, which also gives
                                            // 0.
                                            value = this.register(component.userData);
                                            break dispatch;
                                        }
                                        value = 0;
                                        break dispatch;
                                    }
                                    case 22299:
                                        // The argument is widened to long for isqrt and the
                                        // result narrowed back, so only its low 32 bits are
                                        // returned.
                                        value = (int) GameUtil.isqrt(argv[0]);
                                        break dispatch;
                                    case 22300:
                                        // Math.abs leaves Integer.MIN_VALUE unchanged, since its
                                        // positive counterpart does not fit in an int.
                                        value = Math.abs(argv[0]);
                                        break dispatch;
                                    // 22301 fills a triangle and then, by falling into 22302,
                                    // returns the clip rectangle as well.
                                    case 22301:
                                        ((Graphics) this.resolve(argv[0]))
                                                .fillTriangle(argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        // falls through
                                    case 22302: {
                                        Graphics graphics;
                                        // A handle that does not resolve gives 0 instead of a
                                        // rectangle.
                                        if ((graphics = (Graphics) this.resolve(argv[0])) != null) {
                                            // The clip is returned as a new four-int array in
                                            // rotating storage: x, y, width, height.
                                            int[] clip = new int[4];
                                            clip[0] = graphics.getClipX();
                                            clip[1] = graphics.getClipY();
                                            clip[2] = graphics.getClipWidth();
                                            clip[3] = graphics.getClipHeight();
                                            value = this.register(clip);
                                            break dispatch;
                                        }
                                        value = 0;
                                        break dispatch;
                                    }
                                    case 22303:
                                        ((LayoutContainer) this.findNode(argv[0])).multiSelect = argv[1] == 1;
                                        break;
                                    case 22304:
                                        GameUtil.drawTileGrid((Sprite) this.resolve(argv[0]), (Vector) this.resolve(argv[1]),
                                                (Vector) this.resolve(argv[2]), argv[3], argv[4], (Graphics) this.resolve(argv[5]));
                                        break;
                                    case 22305:
                                        GameUtil.drawTileGridClipped((Sprite) this.resolve(argv[0]), (Vector) this.resolve(argv[1]),
                                                (Vector) this.resolve(argv[2]), argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                (Graphics) this.resolve(argv[9]));
                                        break;
                                    case 22307:
                                        value = this.register(GameConfig.resources.load((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 22352:
                                        value = ((Font) this.resolve(argv[0])).getHeight();
                                        break dispatch;
                                    case 22353:
                                        // The string comes in argv[0] and the font in argv[1], the
                                        // reverse of most natives here.
                                        value = ((Font) this.resolve(argv[1])).stringWidth((String) this.resolve(argv[0]));
                                        break dispatch;
                                    case 22354: {
                                        // Same as 8265 but with the font given in argv[5], which
                                        // also sets the line step.
                                        String[] lines = GameUtil.wrapPlainText((String) this.resolve(argv[1]), argv[4],
                                                (Font) this.resolve(argv[5]));
                                        for (int i = 0; i < lines.length; i++) {
                                            ((Graphics) this.resolve(argv[0]))
                                                    .drawString(lines[i], argv[2],
                                                    argv[3] + ((Font) this.resolve(argv[5])).getHeight() * i, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    }
                                    case 22355:
                                        value = this.register(GameUtil.toMarkupLines((String) this.resolve(argv[0]), argv[1], (Font) this.resolve(argv[2])));
                                        break dispatch;
                                    case 22356:
                                        ((Graphics) this.resolve(argv[0])).setFont((Font) this.resolve(argv[1]));
                                        break;
                                    case 22357:
                                        // Font.getFont takes face, style and size in that order.
                                        value = this.register(Font.getFont(argv[0], argv[1], argv[2]));
                                        break dispatch;
                                    case 22358:
                                        ((Graphics) this.resolve(argv[0])).setFont(RequestTask.font);
                                        break;
                                    case 22359:
                                        this.findNode(argv[0]).setFont((Font) this.resolve(argv[1]));
                                        break;
                                    case 22360:
                                        value = this.register(this.findNode(argv[0]).getFont());
                                        break dispatch;
                                    case 22361:
                                        // The Graphics handle is argv[1]; argv[0] is not read.
                                        value = this.register(((Graphics) this.resolve(argv[1])).getFont());
                                        break dispatch;
                                    case 22362:
                                        value = GameWorld.eventHub.addFormattedTextLine((String) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22372: {
                                        Actor actor;
                                        // Only actors returned by findKindThreeActor for argv[0]
                                        // are changed; an unknown id does nothing.
                                        if ((actor = GameWorld.findKindThreeActor((byte) 3, argv[0])) != null) {
                                            String text = (String) this.resolve(argv[1]);
                                            int color = argv[2];
                                            // A color of -1 clears the payload. Any other value
                                            // sets text and color together.
                                            if (color == -1) {
                                                actor.payload = null;
                                                break;
                                            }
                                            actor.payload = new Object[2];
                                            actor.payload[0] = text;
                                            actor.payload[1] = new Integer(color);
                                        }
                                        break;
                                    }
                                    case 22386:
                                        GameWorld.eventHub.addPopupText(argv[0], argv[1], argv[2], (String) this.resolve(argv[3]), argv[4], argv[5],
                                                argv[6], argv[7]);
                                        break;
                                    case 22388:
                                        value = this.register(GameUtil.readImei());
                                        break dispatch;
                                    case 22404:
                                        ((Form) this.resolve(argv[0])).append((String) this.resolve(argv[1]));
                                        break;
                                    case 22405: {
                                        Form form;
                                        Item item;
                                        // Sets the text of a StringItem, the content of a
                                        // TextField, or otherwise the item's label.
                                        if ((item = (form = (Form) this.resolve(argv[0])).get(argv[1])) instanceof StringItem) {
                                            ((StringItem) item).setText((String) this.resolve(argv[2]));
                                            break;
                                        }
                                        if (item instanceof TextField) {
                                            ((TextField) item).setString((String) this.resolve(argv[2]));
                                            break;
                                        }
                                        item.setLabel((String) this.resolve(argv[2]));
                                        break;
                                    }
                                    case 22406:
                                        ((Form) this.resolve(argv[0])).delete(argv[1]);
                                        break;
                                    case 22407: {
                                        Form form;
                                        Item item = (form = (Form) this.resolve(argv[0])).get(argv[1]);
                                        // The item is removed before it is inserted, so the index
                                        // counts positions after removal. Example: moving item 0
                                        // to 2 in a 4-item form puts it after the items that were
                                        // at 1 and 2.
                                        form.delete(argv[1]);
                                        form.insert(argv[2], item);
                                        break;
                                    }
                                    case 24677: {
                                        Fixture creature;
                                        (creature = Fixture.create((byte) argv[0], argv[1], argv[2], argv[3]))
                                                .setTitle((String) this.resolve(argv[4]));
                                        // Commands 10005 and 10010 are both sent with the
                                        // fixture's boxed unit id before it is made visible and
                                        // registered.
                                        creature.sendCommand(10005, new Integer(creature.unitId));
                                        creature.sendCommand(10010, new Integer(creature.unitId));
                                        creature.mover.setVisible(true);
                                        value = this.register(creature);
                                        break dispatch;
                                    }
                                    case 24678:
                                        ((Actor) this.resolve(argv[0])).mover.setCaption((String) this.resolve(argv[1]), argv[2]);
                                        break;
                                    case 24679:
                                        if (GameWorld.player != null) {
                                            GameWorld.player.selectNext();
                                        }
                                        break;
                                    case 24691:
                                        value = this.register("");
                                        break dispatch;
                                    case 24692:
                                        value = GameWorld.renderer.addSprite((DataBundle) this.resolve(argv[0]), (Sprite) this.resolve(argv[1]), argv[2], argv[3],
                                                argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 24693:
                                        WorldMap.removeJob(argv[0]);
                                        break;
                                    case 24694:
                                        WorldMap.clearJobs();
                                        break;
                                    case 24704: {
                                        Actor target = null;
                                        if (GameWorld.player != null) {
                                            // With no player or no target the handle is 0, since
                                            // register turns null into 0.
                                            target = GameWorld.player.getTarget();
                                        }
                                        value = this.register(target);
                                        break dispatch;
                                    }
                                    case 24705:
                                        GameConfig.optionValue = argv[0];
                                        break;
                                    case 24876:
                                        value = GameWorld.eventHub.addLeftPanel(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                (byte) argv[7]);
                                        break dispatch;
                                    case 24877: {
                                        MenuItem menu;
                                        // A handle that does not resolve is skipped instead of
                                        // failing.
                                        if ((menu = (MenuItem) this.resolve(argv[0])) != null) {
                                            menu.paint((Graphics) this.resolve(argv[1]), argv[2], argv[3]);
                                        }
                                        break;
                                    }
                                    case 24878:
                                        value = GameWorld.eventHub.getItemCount(argv[0]);
                                        break dispatch;
                                    case 24879:
                                        value = this.register(GameUtil.encodeText((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 24888:
                                        value = this.register(GameUtil.tintImage((Image) this.resolve(argv[0]), argv[1]));
                                        break dispatch;
                                    case 24889:
                                        value = GameConfig.resources.version;
                                        break dispatch;
                                    case 28672:
                                        value = 31;
                                        break dispatch;
                                    default:
                                        break;
                                }
                                // Reached by every case ending in a plain break and by ids with no
                                // case, so all of them yield 0.
                                value = 0;
                            }
                        }
                        result = value;
                    } catch (Throwable t) {
                        // Natives that fail for any reason give 0 to the script instead of
                        // stopping it.
                        result = 0;
                    }
                    // Without the keep flag the result is dropped. Opcode 70 writes it to a local
                    // instead of pushing it, so the depth stays unchanged.
                    if (keepResult) {
                        if (opcode == 70) {
                            this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 5)] = result;
                            break;
                        }
                        this.stack[this.top + 1] = result;
                        this.top++;
                    }
                    break;
                }
                case 40:
                    // Replaces an array handle on top with element n, n being a signed byte
                    // operand; for object arrays the result is an element reference, not the
                    // object.
                    this.stack[this.top] = this.readElement(this.stack[this.top], bytecode[this.pc + 1]);
                    break;
                case 41:
                    // Writes the value beneath the array handle into element n and pops both.
                    this.writeElement(this.stack[this.top], bytecode[this.pc + 1], this.stack[this.top - 1]);
                    break;
                case 42: {
                    // Reads an int[] element directly, without readElement's kind check, so the
                    // handle has to resolve to an int[].
                    int[] array = (int[]) this.resolve(this.stack[this.top]);
                    this.stack[this.top] = array[bytecode[this.pc + 1]];
                    break;
                }
                case 43:
                    ((int[]) this.resolve(this.stack[this.top]))[bytecode[this.pc + 1] & 0x3fffffff] = this.stack[this.top - 1];
                    break;
                case 44: {
                    // table switch: default offset, low, high, then one 16-bit offset per key
                    int low = GameUtil.readInt(bytecode, this.pc + 3);
                    int high = GameUtil.readInt(bytecode, this.pc + 7);
                    int key = this.stack[this.top];
                    // length covers the 11-byte header and one 2-byte offset per key. Example: low
                    // 1 and high 3 give 17, and key 2 reads its offset at pc + 13.
                    int length = 11 + 2 * (high - low + 1);
                    if (key >= low && key <= high) {
                        int jump;
                        // An entry of 65535 marks a key without its own case, which falls back to
                        // the default offset.
                        if ((jump = GameUtil.readShort(bytecode, this.pc + 11 + (key - low << 1)) & 0xffff) == 65535) {
                            this.pc += GameUtil.readShort(bytecode, this.pc + 1) & 0xffff;
                        } else {
                            this.pc += jump;
                        }
                    } else {
                        this.pc += GameUtil.readShort(bytecode, this.pc + 1) & 0xffff;
                    }
                    // Offsets count from the end of the instruction, since length is added after
                    // them; lengthTable gives 0 here and deltaTable pops the key.
                    this.pc += length;
                    break;
                }
                case 45: {
                    // lookup switch: default offset, entry count, key size, then the entries
                    short count = GameUtil.readShort(bytecode, this.pc + 3);
                    byte keySize = bytecode[this.pc + 5];
                    int key = this.stack[this.top];
                    // Example: 3 entries with 2-byte keys take 6 + 3 * 4 = 18 bytes.
                    int length = 6 + count * (keySize + 2);
                    int jump;
                    // binarySearch returns -1 for a missing key, which selects the default offset.
                    if ((jump = this.binarySearch(bytecode, this.pc + 6, count, keySize, key)) >= 0) {
                        this.pc += jump;
                    } else {
                        this.pc += GameUtil.readShort(bytecode, this.pc + 1) & 0xffff;
                    }
                    this.pc += length;
                    break;
                }
                case 49:
                    // Replaces a variable reference with the value it points to, through
                    // getValue's global or frame addressing.
                    this.stack[this.top] = this.getValue(this.stack[this.top]);
                    break;
                case 50:
                    // The reference is on top and the value beneath it; both are popped.
                    this.setValue(this.stack[this.top], this.stack[this.top - 1]);
                    break;
                case 51:
                    this.stack[this.top + 1] = GameUtil.readInt(bytecode, this.pc + 1);
                    break;
                case 52:
                    // Opcodes 52 and 53 sign-extend, so a short operand of 0xFFFF pushes -1.
                    this.stack[this.top + 1] = GameUtil.readShort(bytecode, this.pc + 1);
                    break;
                case 53:
                    this.stack[this.top + 1] = bytecode[this.pc + 1];
                    break;
                case 54:
                    // Same as opcode 40 but with the index taken from the top, which is popped.
                    this.stack[this.top - 1] = this.readElement(this.stack[this.top - 1], this.stack[this.top]);
                    break;
                case 55:
                    // Stack order for a dynamic store: the value, then the array, then the index
                    // on top; all three are popped.
                    this.writeElement(this.stack[this.top - 1], this.stack[this.top], this.stack[this.top - 2]);
                    break;
                case 56: {
                    // new array; the handle keeps the element type in its top bits
                    byte type = bytecode[this.pc + 1];
                    // The length comes from the top, and the new handle replaces it.
                    int length = this.stack[this.top];
                    // Unlike register, the array gets a permanent slot from allocSlot, so it lasts
                    // until opcode 57 frees it.
                    int slot = this.allocSlot();
                    switch (type) {
                        case 0:
                            this.objects[slot] = new boolean[length];
                            break;
                        case 1:
                            this.objects[slot] = new byte[length];
                            break;
                        case 2:
                            this.objects[slot] = new short[length];
                            break;
                        case 3:
                            this.objects[slot] = new int[length];
                            break;
                        // Type 11 makes a String[]; any other type above 3 makes an Object[].
                        case 11:
                            this.objects[slot] = new String[length];
                            break;
                        default:
                            this.objects[slot] = new Object[length];
                            break;
                    }
                    // The kind is type + 16. An int array, type 3, gets 19 << 26, which resolve
                    // treats as a plain slot and readElement as an int array; types 4 and up give
                    // 20 or more, the object-array range.
                    this.stack[this.top] = slot | type + 16 << 26;
                    break;
                }
                case 57:
                    // Frees the slot of the handle on top and pops it.
                    this.freeSlot(this.stack[this.top]);
                    break;
                case 58:
                    // Pushes a registered int[] of the short operand's length; unlike opcode 56 it
                    // lands in a rotating slot.
                    this.stack[this.top + 1] = this.register(new int[GameUtil.readShort(bytecode, this.pc + 1)]);
                    break;
                case 59: {
                    int[] array = (int[]) this.resolve(this.stack[this.top - 1]);
                    // The index is masked to 30 bits; opcode 60 stores in the order value, array,
                    // index on top.
                    this.stack[this.top - 1] = array[this.stack[this.top] & 0x3fffffff];
                    break;
                }
                case 60:
                    ((int[]) this.resolve(this.stack[this.top - 1]))[this.stack[this.top] & 0x3fffffff] = this.stack[this.top
                            - 2];
                    break;
                case 61:
                    // Pushes global n, n being the four-byte operand.
                    this.stack[this.top + 1] = this.globals[GameUtil.readInt(bytecode, this.pc + 1)];
                    break;
                case 62:
                    this.globals[GameUtil.readInt(bytecode, this.pc + 1)] = this.stack[this.top];
                    // Only quest-owned channels mirror globals, so the quest's cache stays equal
                    // to globals after every store.
                    if (this.hostKind == 2) {
                        GameUtil.storeEntry(((DeviceService) this.host).globals, GameUtil.readInt(bytecode, this.pc + 1), this.stack[this.top]);
                    }
                    break;
                case 63: {
                    // function reference; a module number local to the current module is mapped to the global one
                    short ref = GameUtil.readShort(bytecode, this.pc + 1);
                    // In module 0 the reference is already right. Example: module 2 pushing
                    // 0x1004, where its own modules[1] is this channel's modules[3], pushes
                    // 0x3004.
                    if (this.currentModule != 0) {
                        int moduleIndex = (ref & 0xf000) >> 12;
                        CommandChannel module = this.modules[this.currentModule].modules[moduleIndex];
                        for (int m = 0; m < this.modules.length; m++) {
                            if (module == this.modules[m]) {
                                moduleIndex = m;
                                break;
                            }
                        }
                        ref = (short) (ref & 0xfff | moduleIndex << 12);
                    }
                    this.stack[this.top + 1] = ref;
                    break;
                }
                case 65:
                    // Fused pushes: opcode 65 equals three opcode 27s and 66 equals two, each with
                    // its own four-byte local offset.
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    this.stack[this.top + 2] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 5)];
                    this.stack[this.top + 3] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 9)];
                    break;
                case 66:
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    this.stack[this.top + 2] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 5)];
                    break;
                case 67:
                    // Pushes two signed byte operands in order.
                    this.stack[this.top + 1] = bytecode[this.pc + 1];
                    this.stack[this.top + 2] = bytecode[this.pc + 2];
                    break;
                case 68:
                    this.stack[this.top + 1] = bytecode[this.pc + 1];
                    // Pushes a byte operand, then a local whose four-byte offset starts at pc + 2.
                    this.stack[this.top + 2] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 2)];
                    break;
                case 69:
                    // Pushes a local, then the signed byte at pc + 5.
                    this.stack[this.top + 1] = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    this.stack[this.top + 2] = bytecode[this.pc + 5];
                    break;
                case 71: {
                    // Pushes element n of an int[] held in a local: the local offset is at pc + 1
                    // and the byte index at pc + 5.
                    int[] array = (int[]) this.resolve(this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)]);
                    this.stack[this.top + 1] = array[bytecode[this.pc + 5]];
                    break;
                }
                case 72: {
                    this.stack[this.top + 1] = bytecode[this.pc + 1];
                    // After pushing the byte, pushes element n of an int[] held in a local, n
                    // being the byte at pc + 6.
                    int[] array = (int[]) this.resolve(this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 2)]);
                    this.stack[this.top + 2] = array[bytecode[this.pc + 6]];
                    break;
                }
                case 73: {
                    // The index is the top value plus a local; the index is consumed and the
                    // element replaces the array. Example: top 2 and local 5 read element 7.
                    int index = this.stack[this.top] + this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    this.stack[this.top - 1] = this.readElement(this.stack[this.top - 1], index);
                    break;
                }
                case 74: {
                    // The index comes from a local, and the element replaces the array handle on
                    // top, so the depth stays the same.
                    int index = this.stack[this.base + GameUtil.readInt(bytecode, this.pc + 1)];
                    this.stack[this.top] = this.readElement(this.stack[this.top], index);
                    break;
                }
                default:
                    break;
            }
            // Every opcode that ends with break gets both adjustments: deltaTable moves the stack
            // top and lengthTable moves the offset. Jumps, calls and returns use continue instead,
            // because they set top and pc themselves.
            this.top += deltaTable[opcode & 0xff];
            // For opcode 39 this moves past all five operand bytes after the native has run, even
            // when it requested suspension.
            this.pc += lengthTable[opcode & 0xff];
        }
    }

    // Native call dispatcher: arguments are raw ints or object handles resolved through resolve().
    private int callNative(short id, int args[]) {
        // Result defaults to 0, so natives that only act, and any unknown id (the default
        // branch), hand 0 back to the script.
        int result = 0;

        try
        {
            switch(id) {

            // Input / system

            case 0x01:
            {
                byte key = (byte)args[0];
                byte pressed = (byte)args[1];
                // Passes the key as a byte and argv[1] != 0 as a boolean to consumeKey and returns
                // 1 or 0.
                result = RequestTask.consumeKey(key, pressed != 0) ? 1 : 0;
                break;
            }

            case 0x02:
                // Inverted: 1 when RequestTask is not active.
                result = RequestTask.isActive() ? 0 : 1;
                break;

            case 0x03:
                // The remainder of the absolute random int by 10000.
                result = Math.abs(GameUtil.random.nextInt()) % 10000;
                break;

            case 0x04:
                result = RequestTask.getElapsedTime();
                break;

            case 0x05:
                try {
                    String text = (String)resolve(args[0]);
                    // A leading u parses the rest as hexadecimal; anything unparseable, or a null
                    // string, gives 0. Example: u1F gives 31 and 42 gives 42.
                    if(text.startsWith("u"))
                        result = Integer.parseInt(text.substring(1), 16);
                    else
                        result = Integer.parseInt(text);
                }
                catch(Exception exception) {
                    result = 0;
                }
                break;

            case 0x0E:
                // 1 when the handle resolves to null, including handle 0.
                result = resolve(args[0]) == null ? 1 : 0;
                break;

            case 0x0F:
                // Returns a rotating handle to the decimal form of argv[0].
                result = register(String.valueOf(args[0]));
                break;

            case 0x10:
            {
                // Moves the object into a fresh slot and keeps the upper bits of the handle
                Object value = resolve(args[0]);
                if(value == null)
                    break;
                // The old slot is cleared only for a slot handle within ringSize, so the object
                // ends up in exactly one slot.
                if((args[0] & 0x80000000) == 0 && (args[0] & 0xfff) < ringSize)
                    objects[args[0] & 0xfff] = null;
                int slot = allocSlot();
                objects[slot] = value;
                // Example: an int[] handle 0x4C000003 moved to slot 40 becomes 0x4C000028.
                result = args[0] & ~0xfff | slot;
                break;
            }

            // Graphics

            case 0x11:
                ((Graphics)resolve(args[0])).fillRect(args[1], args[2], args[3], args[4]);
                break;

            case 0x12:
                ((Graphics)resolve(args[0])).drawString((String)resolve(args[1]), args[2], args[3], args[4]);
                break;

            // The drawing natives take a Graphics handle first, obtained for example from 0x19 or
            // 0x1B, and fail, yielding 0, when it resolves to anything else.
            case 0x13:
                ((Graphics)resolve(args[0])).setColor(args[1]);
                break;

            case 0x14:
                ((Graphics)resolve(args[0])).drawRect(args[1], args[2], args[3], args[4]);
                break;

            case 0x15:
            {
                Object graphics;
                // Unlike the other drawing natives, a handle that is not a Graphics is ignored
                // here rather than failing the cast.
                if((graphics = resolve(args[0])) instanceof Graphics)
                    ((Graphics)graphics).setClip(args[1], args[2], args[3], args[4]);
                break;
            }

            case 0x16:
                // 0x16 and 0x17 return the screen size from GameConfig.
                result = GameConfig.screenWidth;
                break;

            case 0x17:
                result = GameConfig.screenHeight;
                break;

            case 0x18:
                ((Graphics)resolve(args[0])).drawRoundRect(args[1], args[2], args[3], args[4], args[5], args[6]);
                break;

            // Image / font

            case 0x19:
                // Returns a handle to the Graphics that RequestTask currently holds.
                result = register(RequestTask.graphics);
                break;

            case 0x1A:
                // Image.createImage with a width and height makes a mutable image, the only kind
                // whose Graphics 0x1B can obtain.
                result = register(Image.createImage(args[0], args[1]));
                break;

            case 0x1B:
                result = register(((Image)resolve(args[0])).getGraphics());
                break;

            case 0x1C:
                result = RequestTask.fontHeight;
                break;

            case 0x1D:
                // Width of the string in the shared font.
                result = RequestTask.font.stringWidth((String)resolve(args[0]));
                break;

            case 0x1E:
            {
                ((Graphics)resolve(args[0])).drawImage((Image)resolve(args[1]), args[2], args[3], args[4]);
                break;
            }

            case 0x1F:
            {
                // Modified UTF-8 bytes of the string without the two-byte length prefix
                String text = (String)resolve(args[0]);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(stream);
                out.writeUTF(text);
                out.flush();
                byte[] encoded = stream.toByteArray();
                byte[] utf = new byte[encoded.length - 2];
                // writeUTF puts a two-byte length before the content, which the copy strips.
                // Example: ab encodes to 4 bytes and the last 2 are returned.
                System.arraycopy(encoded, 2, utf, 0, encoded.length - 2);
                result = register(utf);
                break;
            }

            case 0x20:
                result = RequestTask.maxHeight;
                break;

            case 0x21:
                // Re-registers the object behind a handle, giving a fresh rotating handle whose
                // kind follows the object's runtime type; an element reference thus comes back as
                // a direct handle.
                result = register(resolve(args[0]));
                break;

            // Strings

            case 0x22:
                // String concatenation turns a null operand into the text null rather than
                // failing.
                result = register(((String)resolve(args[0])) + (String)resolve(args[1]));
                break;

            case 0x23:
                result = ((String)resolve(args[0])).length();
                break;

            case 0x24:
                // Takes argv[2] characters from argv[1]. Example: hello with 1 and 3 gives ell.
                result = register(((String)resolve(args[0])).substring(args[1], args[1] + args[2]));
                break;

            case 0x25:
                // Searches from index argv[2] and gives -1 when the text is absent.
                result = ((String)resolve(args[0])).indexOf((String)resolve(args[1]), args[2]);
                break;

            case 0x26:
                // Appends argv[1] in decimal.
                result = register(((String)resolve(args[0])) + args[1]);
                break;

            case 0x27:
                // Gives 0 when the second handle resolves to something that is not an equal
                // String.
                result = ((String)resolve(args[0])).equals(resolve(args[1])) ? 1 : 0;
                break;

            case 0x28:
                // Returns the character's code; an index out of range yields 0.
                result = ((String)resolve(args[0])).charAt(args[1]);
                break;

            case 0x29:
                result = register(((String)resolve(args[0])).trim());
                break;

            case 0x2A:
                // Decodes the bytes with the encoding named by argv[1]; an unsupported name yields
                // 0.
                result = register(new String((byte[])resolve(args[0]), (String)resolve(args[1])));
                break;

            case 0x2B:
                // Only the first character of each of the two strings is used.
                result = register(((String)resolve(args[0])).replace(((String)resolve(args[1])).charAt(0), ((String)resolve(args[2])).charAt(0)));
                break;

            case 0x2C:
            {
                String text = (String)resolve(args[0]);
                // (char) keeps the low 16 bits of argv[1].
                result = register(text + (char)args[1]);
                break;
            }

            case 0x2D:
            {
                String text = (String)resolve(args[0]);
                // Inserts a string at index argv[1]. Example: abef with 2 and cd gives abcdef.
                result = register(text.substring(0, args[1]) + (String)resolve(args[2]) + text.substring(args[1], text.length()));
                break;
            }

            case 0x2E:
                result = ((String)resolve(args[0])).startsWith((String)resolve(args[1])) ? 1 : 0;
                break;

            case 0x2F:
                result = register(GameUtil.joinStrings((Vector)resolve(args[0])));
                break;

            case 0x30:
                result = ((String)resolve(args[0])).endsWith((String)resolve(args[1])) ? 1 : 0;
                break;

            // Sprite bundles

            case 0x31:
            {
                Object[] elements = (Object[])resolve(args[0]);
                Sprite[] sprites = new Sprite[elements.length];
                // The elements are copied into a Sprite[], so each one has to be a Sprite or the
                // copy fails and the native yields 0.
                System.arraycopy(elements, 0, sprites, 0, elements.length);
                String entryName = (String)resolve(args[1]);
                // The byte table comes from the resource-pack entry named by argv[1]; 0x35 takes
                // it from a byte array handle instead.
                result = register(new DataBundle(sprites, GameConfig.resourcePack.getEntry(entryName)));
                break;
            }

            case 0x32:
                ((DataBundle)resolve(args[0])).paint((Graphics)resolve(args[1]), args[2], args[3], args[4]);
                break;

            case 0x33:
                ((DataBundle)resolve(args[0])).paintGroup((Graphics)resolve(args[1]), args[2], args[3], args[4], args[5]);
                break;

            case 0x34:
                result = ((DataBundle)resolve(args[0])).getWidth(args[1]);
                break;

            case 0x35:
            {
                Object[] elements = (Object[])resolve(args[0]);
                Sprite[] sprites = new Sprite[elements.length];
                System.arraycopy(elements, 0, sprites, 0, elements.length);
                byte[] data = (byte[])resolve(args[1]);
                result = register(new DataBundle(sprites, data));
                break;
            }

            case 0x36:
                // Fills a new four-int array with getBounds for argv[1] and returns it.
                result = register(((DataBundle)resolve(args[0])).getBounds(new int[4], args[1]));
                break;

            // Sprites

            case 0x41:
            case 0x43:
                try
                {
                    // Both ids load a sprite by name and keep the name in source; a failed load
                    // gives 0 without an exception.
                    String name = (String)resolve(args[0]);
                    Sprite sprite = new Sprite(name);
                    sprite.source = name;
                    result = register(sprite);
                }
                catch(Exception e)
                {
                    result = 0;
                }
                break;

            case 0x42:
                try
                {
                    result = register(new Sprite((String)resolve(args[0]), args[1], args[2]));
                }
                catch(Exception e)
                {
                    result = 0;
                }
                break;

            case 0x44:
                try
                {
                    result = register(new Sprite((byte[])resolve(args[0])));
                }
                catch(Exception e)
                {
                    result = 0;
                }
                break;

            case 0x45:
                ((Sprite)resolve(args[0])).drawTransformedAnchored((Graphics)resolve(args[1]), args[2], args[3], args[4], 0, args[5]);
                break;

            case 0x46:
                result = ((Sprite)resolve(args[0])).getFrameWidth(args[1]);
                break;

            case 0x47:
                result = ((Sprite)resolve(args[0])).getFrameHeight(args[1]);
                break;

            case 0x48:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                // The colour filters 0x48 to 0x4B act only on sprites that have a sheet; others
                // are left alone without error.
                if(sprite.sheet != null)
                    sprite.sheet.grayscale();
                break;
            }

            case 0x49:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.sheet != null)
                    sprite.sheet.brighten(args[1]);
                break;
            }

            case 0x4A:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.sheet != null)
                    sprite.sheet.darken(args[1]);
                break;
            }

            case 0x4B:
            {
                Sprite sprite = (Sprite)resolve(args[0]);
                if(sprite.sheet != null)
                    sprite.sheet.applyMask(args[1]);
                break;
            }

            case 0x4C:
                ((Sprite)resolve(args[0])).drawTransformedAnchored((Graphics)resolve(args[1]), args[2], args[3], args[4], args[5], args[6]);
                break;

            // Streams

            case 0x4F:
                // 0x4F and 0x50 read unsigned, 0x55 and 0x54 signed, so a byte 0xFF reads as 255
                // or -1.
                result = ((DataInputStream)resolve(args[0])).readUnsignedByte();
                break;

            case 0x50:
                result = ((DataInputStream)resolve(args[0])).readUnsignedShort();
                break;

            case 0x51:
                // Wraps the byte array in a new input stream; reads through the handle advance it.
                result = register(new DataInputStream(new ByteArrayInputStream((byte[])resolve(args[0]))));
                break;

            case 0x52:
                result = register(new ByteArrayOutputStream());
                break;

            case 0x53:
                result = ((DataInputStream)resolve(args[0])).readInt();
                break;

            case 0x54:
                result = ((DataInputStream)resolve(args[0])).readShort();
                break;

            case 0x55:
                result = ((DataInputStream)resolve(args[0])).readByte();
                break;

            case 0x56:
                result = ((DataInputStream)resolve(args[0])).readBoolean() ? 1 : 0;
                break;

            case 0x57:
                result = register(((DataInputStream)resolve(args[0])).readUTF());
                break;

            case 0x58:
                // Each write wraps the same ByteArrayOutputStream in a new DataOutputStream, which
                // writes straight through, so 0x5D and 0x5E see every earlier write.
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeInt(args[1]);
                break;

            case 0x59:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeShort((short)args[1]);
                break;

            case 0x5A:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeUTF((String)resolve(args[1]));
                break;

            case 0x5B:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeByte((byte)args[1]);
                break;

            case 0x5C:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).writeBoolean(args[1] != 0);
                break;

            case 0x5D:
                result = ((ByteArrayOutputStream)resolve(args[0])).size();
                break;

            case 0x5E:
                result = register(((ByteArrayOutputStream)resolve(args[0])).toByteArray());
                break;

            case 0x5F:
                ((DataInputStream)resolve(args[0])).readFully((byte[])resolve(args[1]));
                break;

            case 0x60:
                new DataOutputStream((ByteArrayOutputStream)resolve(args[0])).write((byte[])resolve(args[1]));
                break;

            // MIDP forms

            case 0x61:
            {
                Form form = new Form((String)resolve(args[0]));
                // This channel listens to the form's commands, so commandAction records their
                // labels.
                form.setCommandListener(this);
                result = register(form);
                break;
            }

            case 0x62:
                ((Form)resolve(args[0])).append(new TextField((String)resolve(args[1]), (String)resolve(args[2]), args[3], args[4]));
                break;

            case 0x63:
                ((Form)resolve(args[0])).addCommand(new Command((String)resolve(args[1]), args[2], args[3]));
                break;

            case 0x64:
                GameConfig.display.setCurrent((Form)resolve(args[0]));
                break;

            case 0x65:
            {
                String text = ((TextField)((Form)resolve(args[0])).get(args[1])).getString();
                // A null string is turned into the empty string before it is registered.
                if(text == null)
                    text = "";
                result = register(text);
                break;
            }

            case 0x66:
            {
                TextField field = (TextField)((Form)resolve(args[0])).get(args[1]);
                String text;
                // A null text leaves the field unchanged.
                if((text = (String)resolve(args[2])) != null)
                    field.setString(text);
                break;
            }

            case 0x67:
                result = register(lastCommandLabel);
                break;

            case 0x68:
                ((Form)resolve(args[0])).append(new ChoiceGroup((String)resolve(args[1]), args[2], (String[])resolve(args[3]), null));
                break;

            case 0x69:
                ((ChoiceGroup)((Form)resolve(args[0])).get(args[1])).setSelectedFlags((boolean[])resolve(args[2]));
                break;

            case 0x6A:
            {
                ChoiceGroup group = (ChoiceGroup)((Form)resolve(args[0])).get(args[1]);
                boolean flags[] = new boolean[group.size()];
                // Returns a new boolean array with one flag per element.
                group.getSelectedFlags(flags);
                result = register(flags);
                break;
            }

            case 0x6B:
                ((Form)resolve(args[0])).insert(args[1], new StringItem((String)resolve(args[2]), (String)resolve(args[3])));
                break;

            case 0x6C:
            {
                Alert alert = new Alert((String)resolve(args[0]), (String)resolve(args[1]), null, AlertType.INFO);
                // The timeout is in milliseconds; Alert.FOREVER keeps the alert up until a command
                // dismisses it.
                alert.setTimeout(args[2]);
                alert.setCommandListener(this);
                // This VM is the listener, so dismissing the alert returns to the main screen
                // through commandAction.
                alert.addCommand(new Command("确认", Command.OK, 0));
                GameConfig.display.setCurrent(alert);
                break;
            }

            case 0x70:
            {
                TextField field = (TextField)((Form)resolve(args[0])).get(args[1]);
                result = field.getCaretPosition();
                break;
            }

            // Packets

            case 0x71:
            {
                // The type is narrowed to a short, and only argv[1] == 1 sets the constructor
                // flag.
                DataPacket packet = new DataPacket((short)args[0], args[1] == 1);
                result = register(packet);
                break;
            }

            case 0x72:
                result = ((DataPacket)resolve(args[0])).type;
                break;

            case 0x73:
                ((DataPacket)resolve(args[0])).rewind();
                break;

            case 0x74:
                result = ((DataPacket)resolve(args[0])).readInt();
                break;

            case 0x75:
                result = ((DataPacket)resolve(args[0])).readShort();
                break;

            case 0x76:
                result = ((DataPacket)resolve(args[0])).readByte();
                break;

            case 0x77:
                result = ((DataPacket)resolve(args[0])).readBoolean() ? 1 : 0;
                break;

            case 0x78:
                result = register(((DataPacket)resolve(args[0])).readString());
                break;

            case 0x79:
                ((DataPacket)resolve(args[0])).writeInt(args[1]);
                break;

            case 0x7A:
                ((DataPacket)resolve(args[0])).writeShort((short)args[1]);
                break;

            case 0x7B:
                ((DataPacket)resolve(args[0])).writeString((String)resolve(args[1]));
                break;

            case 0x7C:
                ((DataPacket)resolve(args[0])).writeByte((byte)args[1]);
                break;

            case 0x7D:
                ((DataPacket)resolve(args[0])).writeBoolean(args[1] != 0);
                break;

            case 0x7E:
                result = register(((DataPacket)resolve(args[0])).readIntArray());
                break;

            case 0x7F:
                result = register(((DataPacket)resolve(args[0])).readShortArray());
                break;

            case 0x80:
                result = register(((DataPacket)resolve(args[0])).readByteArray());
                break;

            case 0x81:
                result = register(((DataPacket)resolve(args[0])).readBooleanArray());
                break;

            case 0x82:
                result = register(((DataPacket)resolve(args[0])).readStringArray());
                break;

            case 0x83:
                ((DataPacket)resolve(args[0])).writeIntArray((int[])resolve(args[1]));
                break;

            case 0x84:
                ((DataPacket)resolve(args[0])).writeShortArray((short[])resolve(args[1]));
                break;

            case 0x85:
            {
                Object[] elements = (Object[])resolve(args[1]);
                String[] strings = new String[elements.length];
                // The elements are copied into a String[], so each one has to be a String or the
                // copy fails.
                System.arraycopy(elements, 0, strings, 0, elements.length);
                ((DataPacket)resolve(args[0])).writeStringArray(strings);
                break;
            }

            case 0x86:
                ((DataPacket)resolve(args[0])).writeBooleanArray((boolean[])resolve(args[1]));
                break;

            case 0x87:
                ((DataPacket)resolve(args[0])).writeByteArray((byte[])resolve(args[1]));
                break;

            case 0x88:
            {
                DataPacket packet = (DataPacket)resolve(args[0]);
                packet.finishWriting();
                // The packet is sealed before it is sent, and sendRequest's int is returned.
                result = RequestTask.sendRequest(packet);
                break;
            }

            case 0x89:
                result = register(GameConfig.currentPacket);
                break;

            case 0x8A:
                ((DataPacket)resolve(args[0])).flagged = args[1] == 1;
                break;

            case 0x8B:
            {
                DataPacket packet = (DataPacket)resolve(args[0]);
                packet.finishWriting();
                // Seals the packet and appends it to the request queue, whose size 12370 reports.
                RequestTask.requestQueue.addElement(packet);
                break;
            }

            case 0x8C:
                result = ((DataPacket)resolve(args[0])).nonce;
                break;

            case 0x8E:
                result = ((DataPacket)resolve(args[0])).readUnsignedByte();
                break;

            case 0x8F:
                result = ((DataPacket)resolve(args[0])).readUnsignedShort();
                break;

            // Vectors

            case 0x91:
                result = register(new Vector());
                break;

            case 0x92:
                result = ((Vector)resolve(args[0])).size();
                break;

            case 0x93:
                ((Vector)resolve(args[0])).addElement(resolve(args[1]));
                break;

            case 0x94:
                ((Vector)resolve(args[0])).removeElementAt(args[1]);
                break;

            case 0x95:
                // The element comes back as a fresh rotating handle.
                result = register(((Vector)resolve(args[0])).elementAt(args[1]));
                break;

            case 0x96:
                // A null vector is skipped here, while the other vector natives would fail on it.
                if(resolve(args[0]) != null)
                    ((Vector)resolve(args[0])).removeAllElements();
                break;

            case 0x97:
                ((Vector)resolve(args[0])).insertElementAt(resolve(args[1]), args[2]);
                break;

            case 0x98:
                if(resolve(args[0]) != null)
                {
                    // Copies the vector into a new Object[] element by element, resolving the
                    // handle again on each step; a vector that does not resolve gives 0.
                    Object[] elements = new Object[((Vector)resolve(args[0])).size()];
                    for(int j = 0; j < elements.length; j++)
                        elements[j] = ((Vector)resolve(args[0])).elementAt(j);
                    result = register(elements);
                } else
                {
                    result = register(null);
                }
                break;

            // Ordered maps

            case 0xA0:
                ((OrderedMap)resolve(args[0])).clear();
                break;

            case 0xA1:
                result = register(new OrderedMap());
                break;

            case 0xA2:
                ((OrderedMap)resolve(args[0])).put(resolve(args[1]), resolve(args[2]));
                break;

            case 0xA3:
                result = register(((OrderedMap)resolve(args[0])).get(resolve(args[1])));
                break;

            case 0xA4:
                ((OrderedMap)resolve(args[0])).remove(resolve(args[1]));
                break;

            case 0xA5:
                result = register(((OrderedMap)resolve(args[0])).keyArray());
                break;

            case 0xA6:
                result = register(((OrderedMap)resolve(args[0])).valueArray());
                break;

            case 0xA7:
                // 0xA7 to 0xA9 walk the map by position through its key list and valueAt.
                result = ((OrderedMap)resolve(args[0])).keyList.size();
                break;

            case 0xA8:
                result = register(((OrderedMap)resolve(args[0])).keyList.elementAt(args[1]));
                break;

            case 0xA9:
                result = register(((OrderedMap)resolve(args[0])).valueAt(args[1]));
                break;

            // Debug output / player

            case 0xB1:
                System.out.println(args[0]);
                break;

            case 0xB2:
                System.out.println(resolve(args[0]).toString());
                break;

            case 0xB3:
                result = register(new Integer(args[0]));
                break;

            case 0xB4:
                result = GameWorld.player.typeId;
                break;

            case 0xB5:
                result = register(GameWorld.player.title);
                break;

            case 0xB6:
                result = GameWorld.player.roleType;
                break;

            case 0xB7:
                // Clears every rotating slot, which invalidates all handles not yet moved to a
                // permanent slot, and then asks for a collection.
                for(int k = ringSize - 1; k >= 0; k--)
                    objects[k] = null;
                System.gc();
                break;

            case 0xB8:
                result = register(GameWorld.player);
                break;

            case 0xB9:
                result = register(GameWorld.instance.get("game_role_infor"));
                break;

            // Arrays / types

            case 0xC2:
            {
                Object value = resolve(args[0]);
                // Length of any array; a non-array object counts as 1 and null as 0. Example: an
                // int[5] gives 5 and a String gives 1.
                result = (value instanceof boolean[]) ? ((boolean[])value).length : (
                    (value instanceof byte[]) ? ((byte[])value).length : (
                        (value instanceof short[]) ? ((short[])value).length : (
                            (value instanceof int[]) ? ((int[])value).length : (
                                (value instanceof Object[]) ? ((Object[])value).length : (
                                    value == null ? 0 : 1
                                )
                            )
                        )
                    )
                );
                break;
            }

            case 0xC3:
                // Unboxes an Integer, for example one made by 0xB3.
                result = ((Integer)resolve(args[0])).intValue();
                break;

            case 0xC5:
            {
                String name = (String)resolve(args[0]);
                result = register(GameUtil.readResourceBytes(name));
                break;
            }

            case 0xC7:
                result = register(GameUtil.toMarkupLines((String)resolve(args[0]), args[1], RequestTask.font));
                break;

            case 0xCE:
                GameUtil.fillAlphaRect((Graphics)resolve(args[0]), args[1], args[2], args[3], args[4], args[5]);
                break;

            case 0xCF:
                RequestTask.reset();
                break;

            // Record stores

            case 0xD0:
                // Record stores use tag 0 here, the same as readRecordBytes and writeRecordBytes.
                result = register(GameUtil.readTaggedRecord((String)resolve(args[0]), (byte) 0));
                break;

            case 0xD1:
            {
                String name = (String)resolve(args[0]);
                byte[] data = (byte[])resolve(args[1]);
                result = GameUtil.writeTaggedRecord(name, data, (byte) 0) ? 1 : 0;
                break;
            }

            case 0xD2:
                GameUtil.deleteRecordStore((String)resolve(args[0]));
                break;

            case 0xE0:
                result = RequestTask.consumeAny((int[])resolve(args[0]), args[1] == 1);
                break;

            // Global values

            case 0x1000:
                GameUtil.removeGlobal((String)resolve(args[0]));
                break;

            case 0x1001:
                // Natives 0x1000 to 0x1006 remove, set and read named globals held by GameUtil, as
                // ints, strings or objects.
                GameUtil.setGlobalInt((String)resolve(args[0]), args[1]);
                break;

            case 0x1002:
                GameUtil.setGlobal((String)resolve(args[0]), (String)resolve(args[1]));
                break;

            case 0x1003:
                result = GameUtil.getGlobalInt((String)resolve(args[0]));
                break;

            case 0x1004:
                result = register(GameUtil.getGlobalString((String)resolve(args[0])));
                break;

            case 0x1005:
                result = register(GameUtil.getGlobal((String)resolve(args[0])));
                break;

            case 0x1006:
                GameUtil.setGlobal((String)resolve(args[0]), resolve(args[1]));
                break;

            case 0x1007:
            {
                ScriptSession session = ScriptSession.findById(ScriptSession.gameWorldHandle);
                if(session != null)
                {
                    CommandChannel vm = session.getVm();
                    synchronized(vm)
                    {
                        // Calls a function exported by the game-world session's channel with
                        // argv[0], holding that channel's lock; if that channel is this one,
                        // callFunction takes its re-entrant path. A missing session leaves the
                        // result at 0.
                        result = vm.callByName("GameWorldGetVMGame", new int[] { args[0] });
                    }
                }
                break;
            }

            case 0x1008:
                // A missing property gives handle 0.
                result = register(System.getProperty((String)resolve(args[0])));
                break;

            case 0x1009:
                result = register(SanguoMIDlet.instance.getAppProperty((String)resolve(args[0])));
                break;

            // Script sessions

            case 0x1100:
                ((ScriptSession)host).setPersistent(args[0] == 1);
                // The 0x1100 family acts on the owning session, so the host must be a
                // ScriptSession.
                break;

            case 0x1101:
                ((ScriptSession)host).setPaused(args[0] == 1);
                break;

            case 0x1102:
                ((ScriptSession)host).close();
                break;

            case 0x1103:
                result = register(((ScriptSession)resolve(args[0])).getName());
                break;

            case 0x1104:
                ((ScriptSession)host).setEnabled(args[0] == 1);
                break;

            case 0x1105:
                result = register(ScriptSession.findById(args[0]));
                break;

            case 0x1106:
                result = register(ScriptSession.findByName((String)resolve(args[0])));
                break;

            case 0x1107:
            {
                ScriptSession session = ScriptSession.findById(ScriptSession.gameWorldHandle);
                if(session != null)
                {
                    CommandChannel vm = session.getVm();
                    synchronized(vm)
                    {
                        // The event name and data are registered on the target channel, not here,
                        // because that channel resolves them; this channel resolves argv[2] first.
                        result = vm.callByName("GameWorldAddGameEvent",
                            new int[] {
                                vm.register((String)resolve(args[0])),
                                args[1],
                                vm.register(resolve(args[2]))
                            });
                    }
                }
                break;
            }

            case 0x1108:
                result = ((ScriptSession)resolve(args[0])).isEnabled() ? 1 : 0;
                break;

            case 0x1109:
                result = ScriptSession.nextHandle();
                break;

            case 0x110A:
                result = ScriptSession.loadScript((String)resolve(args[0]), (byte) 1);
                break;

            case 0x110B:
                ScriptSession.closeAbove((ScriptSession)host, args[0]);
                break;

            case 0x110C:
                result = GameUtil.distance(args[0], args[1], args[2], args[3]);
                break;

            case 0x110D:
                // Looks the service up with true as the second argument, where 12432 passes false.
                result = register(DeviceService.lookup(args[0], true));
                break;

            // Game world

            case 0x1200:
                ScriptSession.loadScript((String)resolve(args[0]), (byte) 0);
                break;

            case 0x1201:
                ScriptSession.closeScript((String)resolve(args[0]));
                break;

            case 0x1202:
                result = register(GameWorld.instance);
                break;

            case 0x1203:
                // The selector chooses the lookup: -100 an actor by id, -2 the event hub, -1 the
                // world, 0 the player, 100 a sprite by id, and any other value findActorByKey with
                // the selector and id.
                switch (args[0]) {
                case -100:
                    result = register(GameWorld.findActorById(args[1]));
                    break;

                case -2:
                    result = register(GameWorld.eventHub);
                    break;

                case -1:
                    result = register(GameWorld.instance);
                    break;

                case 0:
                    result = register(GameWorld.player);
                    break;

                case 100:
                    result = register(GameWorld.spriteById.get(new Integer(args[1])));
                    break;

                default:
                    result = register(GameWorld.findActorByKey(args[0], args[1]));
                    break;
                }
                break;

            case 0x1205:
            {
                Object value = ((KeyValueStore)resolve(args[0])).get((String)resolve(args[1]));
                // A DataPacket read from the store is sealed and rewound before it is handed out;
                // 0x1206 and 0x120C prepare packets the same way.
                if(value instanceof DataPacket)
                {
                    DataPacket packet = (DataPacket)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                result = register(value);
                break;
            }

            case 0x1206:
            {
                Object value = resolve(args[2]);
                if(value instanceof DataPacket)
                {
                    DataPacket packet = (DataPacket)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                ((KeyValueStore)resolve(args[0])).put((String)resolve(args[1]), value);
                break;
            }

            case 0x1207:
                ((KeyValueStore)resolve(args[0])).remove((String)resolve(args[1]));
                break;

            // Shared object cache

            case 0x1208:
                // nextCacheKey is static and shared by every VM, so the lock on cache also
                // serialises handing out keys. Keys start at 1, and the value before the increment
                // is returned.
                synchronized(cache)
                {
                    cache.put(new Integer(nextCacheKey), resolve(args[0]));
                    result = nextCacheKey++;
                }
                break;

            case 0x1209:
                synchronized(cache)
                {
                    // A missing key gives handle 0.
                    result = register(cache.get(new Integer(args[0])));
                }
                break;

            case 0x120A:
                synchronized(cache)
                {
                    cache.remove(new Integer(args[0]));
                }
                break;

            case 0x120B:
                ((Actor)resolve(args[0])).paint((Graphics)resolve(args[1]), 0, 0);
                break;

            case 0x120C:
            {
                Object value = GameWorld.instance.get((String)resolve(args[0]));
                if(value instanceof DataPacket)
                {
                    DataPacket packet = (DataPacket)value;
                    packet.finishWriting();
                    packet.rewind();
                }
                result = register(value);
                break;
            }

            case 0x120E:
                GameUtil.drawRichText((Graphics)resolve(args[0]), (String)resolve(args[1]), args[2], args[3], args[4], 0, args[5] == 1, args[6]);
                break;

            case 0x120F:
                GameUtil.drawRichText((Graphics)resolve(args[0]), (String)resolve(args[1]), args[2], args[3], args[4], args[5], true, args[6]);
                break;

            case 0x1210:
                // Calls drawRichText without a Graphics and returns its int result.
                result = GameUtil.drawRichText(null, (String)resolve(args[0]), 0, 0, 0, 0, true, 0);
                break;

            case 0x1211:
                result = register(ScriptSession.takePending((String)resolve(args[0])));
                break;

            case 0x1212:
                result = ScriptSession.loadWithData((String)resolve(args[0]), resolve(args[1]));
                break;

            // Pages and UI elements

            case 0x1213:
                // Natives 0x1213 to 0x1216 differ only in the event number passed: 1, 3, 4, 2.
                // 0x1217 to 0x1220 follow the same order for clearEventHandler.
                ScriptSession.setEventHandler(1, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1214:
                ScriptSession.setEventHandler(3, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1215:
                ScriptSession.setEventHandler(4, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1216:
                ScriptSession.setEventHandler(2, (Page)findNode(args[0]), (String)resolve(args[1]));
                break;

            case 0x1217:
                ScriptSession.clearEventHandler(1, (Page)findNode(args[0]));
                break;

            case 0x1218:
                ScriptSession.clearEventHandler(3, (Page)findNode(args[0]));
                break;

            case 0x1219:
                ScriptSession.clearEventHandler(4, (Page)findNode(args[0]));
                break;

            case 0x1220:
                ScriptSession.clearEventHandler(2, (Page)findNode(args[0]));
                break;

            case 0x1230:
                // The element constructors return the int at index 33 of the new element's data
                // array, the same field that 0x124C, 0x125A and 0x1298 return for existing
                // elements and that 0x127D and 0x12AD pass to script handlers.
                result = ((ScriptSession)host).createElement(args[0], (int[])resolve(args[0]), args[1] == 1, (String)resolve(args[2])).data[33];
                break;

            case 0x1231:
                ((ScriptSession) host).detachElement((Page)findNode(args[0]));
                break;

            case 0x1232:
                ((ScriptSession) host).activateElement((Page)findNode(args[0]));
                break;

            case 0x1233:
                result = new LayoutContainer((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1234:
                ScriptSession.addChild((LayoutContainer)findNode(args[0]), findNode(args[1]));
                break;

            case 0x1235:
                ScriptSession.removeChild((LayoutContainer)findNode(args[0]), findNode(args[1]));
                break;

            case 0x1236:
                ScriptSession.deactivateElement((Page)findNode(args[0]));
                break;

            case 0x1237:
                result = new GameObject((ScriptSession) host, (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1238:
                ScriptSession.insertChild((LayoutContainer)findNode(args[0]), findNode(args[1]), args[2]);
                break;

            case 0x1239:
                findNode(args[0]).setBounds(args[1], args[2], args[3], args[4]);
                break;

            case 0x123A:
                findNode(args[0]).setMargins(args[1], args[2], args[3], args[4]);
                break;

            case 0x123B:
                ((LayoutContainer)findNode(args[0])).setLayoutParams(args[1], args[2], args[3], args[4], args[5], args[6]);
                break;

            case 0x123C:
                ((LayoutContainer)findNode(args[0])).layout();
                break;

            case 0x123D:
                findNode(args[0]).setVisible(args[1] == 1);
                break;

            case 0x123E:
                result = new ImageBox((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x123F:
            {
                ImageBox box = (ImageBox)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                int frame = args[3];
                box.background = background;
                if(iconName != null)
                {
                    box.icon = (Sprite) GameUtil.getGlobal(iconName);
                    box.iconFrame = frame;
                    // The icon frame size is stored doubled. Example: a 12 by 8 frame stores 24 in
                    // data[14] and 16 in data[16].
                    box.data[14] = box.icon.getFrameWidth(frame) << 1;
                    box.data[16] = box.icon.getFrameHeight(frame) << 1;
                }
                break;
            }

            case 0x1240:
            {
                GameObject node = (GameObject)resolve(args[0]);
                if(node instanceof LayoutContainer)
                {
                    LayoutContainer container = (LayoutContainer)node;
                    // A collapsed container is refreshed instead of ticked; any other Tickable
                    // node is ticked.
                    if(container.collapsed)
                    {
                        container.refresh();
                        break;
                    }
                }
                if(node instanceof Tickable)
                    ((Tickable)node).tick();
                break;
            }

            case 0x1241:
                result = new CityBuilding((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1242:
            {
                CityBuilding view = (CityBuilding)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String imageName = (String)resolve(args[2]);
                view.background = background;
                if(imageName != null)
                {
                    view.sprite = (Sprite) GameUtil.getGlobal(imageName);
                    view.setFrameIndex(args[3]);
                    view.spriteTransform = args[4];
                    view.spriteAnchor = args[5];
                }
                break;
            }

            case 0x1243:
                result = new TextWidget((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1244:
            {
                TextWidget widget = (TextWidget)findNode(args[0]);
                String text = (String)resolve(args[1]);
                widget.text = text;
                widget.outlined = args[2] == 1;
                widget.textColor = args[3];
                widget.borderColor = args[4];
                widget.anchor = args[5];
                widget.updateTextSize();
                break;
            }

            case 0x1245:
                ((Countable)resolve(args[0])).scroll();
                break;

            case 0x1246:
                ((LayoutContainer)findNode(args[0])).refreshChildren();
                break;

            case 0x1247:
            {
                GameObject node = (GameObject)resolve(args[0]);
                if(node != null)
                    result = register(node.data);
                break;
            }

            case 0x1248:
            {
                TextWidget widget = (TextWidget)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                widget.background = background;
                if(iconName != null)
                {
                    widget.icon = (Sprite) GameUtil.getGlobal(iconName);
                    widget.iconFrame = args[3];
                }
                break;
            }

            case 0x1249:
                result = resolve(args[0]) == resolve(args[1]) ? 1 : 0;
                break;

            case 0x124A:
                findNode(args[0]).setHidden(args[1] == 1);
                break;

            case 0x124B:
            {
                Page page = (Page)findNode(args[0]);
                GameObject newParent = findNode(args[1]);
                if( newParent != null)
                {
                    // Focus moves only when the new node exists: the parent adjusts its scroll
                    // from the old node to the new one, the old node is released and the new one
                    // grabbed.
                    GameObject oldParent = page.focusedNode;
                    page.focusedNode = newParent;
                    if(oldParent != null && page.focusedNode != null && page.focusedNode.parent != null)
                        page.focusedNode.parent.adjustScroll(oldParent, newParent);
                    if(oldParent != null)
                        page.setGrabbed(oldParent, false);
                    page.setGrabbed(page.focusedNode, true);
                }
                break;
            }

            case 0x124C:
            {
                GameObject container = findNode(args[0]).getContainer();
                // A node without a container leaves the result at 0.
                if(container != null)
                    result = container.data[33];
                break;
            }

            case 0x124D:
                result = findNode(args[0]).isSelected() ? 1 : 0;
                break;

            case 0x124E:
                findNode(args[0]).setEnabled(args[1] == 1);
                break;

            case 0x124F:
            {
                TextWidget widget = (TextWidget)findNode(args[0]);
                result = register(widget.text);
                break;
            }

            case 0x1250:
            {
                TextWidget widget = (TextWidget)findNode(args[0]);
                String text = (String)resolve(args[1]);
                widget.text = text;
                // A rich-text widget goes through setRichText; otherwise only the text size
                // is recomputed. Either way textWidth is current before the width test below.
                if(widget.richText)
                    widget.setRichText(widget.richText);
                else
                    widget.updateTextSize();
                if(widget.ellipsize && widget.textWidth > widget.data[5])
                {
                    // shorten to the first line that fits, followed by an ellipsis
                    int ellipsisWidth = widget.font.stringWidth("...");
                    // Example: data[5] 100 with an ellipsis 12 wide wraps at 88 and keeps the
                    // first line plus the ellipsis.
                    String lines[] = GameUtil.toMarkupLines(widget.text, widget.data[5] - ellipsisWidth, RequestTask.font);
                    widget.text = (new StringBuffer(String.valueOf(lines[0]))).append("...").toString();
                }
                // Runs after any shortening, so the overflow state matches the final text.
                widget.updateOverflow();
                break;
            }

            case 0x1251:
                ((Countable)findNode(args[0])).setScrolling(args[1] == 1);
                break;

            case 0x1252:
                ((Countable)findNode(args[0])).setScrollSpeed(args[1]);
                break;

            case 0x1253:
                ((TextWidget)findNode(args[0])).setRichText(args[1] == 1);
                break;

            case 0x1254:
                ((LayoutContainer)findNode(args[0])).setScrollBar((ScoreItem)findNode(args[1]));
                break;

            case 0x1255:
                findNode(args[0]).setPosition(args[1], args[2]);
                break;

            case 0x1256:
                result = new ScoreItem((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1257:
                result = ((ScoreItem)findNode(args[0])).position;
                break;

            case 0x1258:
                result = ((ScoreItem)findNode(args[0])).range;
                break;

            case 0x1259:
                result = ((ScoreItem)findNode(args[0])).tickCount;
                break;

            case 0x125A:
            {
                GameObject parent = findNode(args[0]).parent;
                if(parent != null)
                    result = parent.data[33];
                break;
            }

            case 0x125B:
                ((ScoreItem)findNode(args[0])).placement = args[1];
                break;

            case 0x125C:
                ((LayoutContainer)findNode(args[0])).scrollToPreviousItem();
                break;

            case 0x125D:
                ((LayoutContainer)findNode(args[0])).scrollToNextItem();
                break;

            case 0x125E:
                ((LayoutContainer)findNode(args[0])).resetScroll();
                break;

            case 0x125F:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                String text = (String)resolve(args[1]);
                box.text = text;
                box.textColor = args[2];
                box.outlined = args[3] == 1;
                break;
            }

            case 0x1260:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                String text = (String)resolve(args[1]);
                box.text = text;
                box.wrapText();
                break;
            }

            case 0x1261:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                // Returns a rotating handle to the box's current text.
                result = register(box.text);
                break;
            }

            case 0x1262:
                result = new TextListBox((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1263:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                String[] lines = GameUtil.toMarkupLines(box.text, box.data[13] - box.data[9] - box.data[11], box.font);
                // The widest wrapped line plus the horizontal padding in data[9] and data[11],
                // wrapping at data[13] less that padding.
                result = GameUtil.maxStringWidth(lines, true) + box.data[9] + box.data[11];
                break;
            }

            case 0x1264:
            {
                // text height for the given width, capped by data[15]
                TextListBox box = (TextListBox)findNode(args[0]);
                int width = args[1];
                String[] lines = GameUtil.toMarkupLines(box.text, width - box.data[9] - box.data[11], box.font);
                // Example: font height 12, spacing 2, three lines and vertical padding 4 and 4
                // give 14 * 3 - 2 + 8 = 48, which a cap of 40 in data[15] reduces to 40.
                int height = (box.font.getHeight() + box.lineSpacing) * lines.length - box.lineSpacing + box.data[10] + box.data[12];
                result = height > box.data[15] ? box.data[15] : height;
                break;
            }

            case 0x1265:
            {
                LayoutContainer container = (LayoutContainer)findNode(args[0]);
                result = container != null && container.hasOverflow ? 1 : 0;
                break;
            }

            case 0x1266:
                ((ScoreItem)findNode(args[0])).position = args[1];
                break;

            case 0x1267:
                ((ScoreItem)findNode(args[0])).range = args[1];
                break;

            case 0x1268:
                ((LayoutContainer)findNode(args[0])).setCollapsed(args[1] == 1);
                break;

            case 0x1269:
                ((CityBuilding)findNode(args[0])).setFrameIndex(args[1]);
                break;

            case 0x126A:
            {
                CityBuilding view = (CityBuilding)findNode(args[0]);
                String overlayName = (String)resolve(args[1]);
                view.labelSprite = (Sprite) GameUtil.getGlobal(overlayName);
                view.labelBaseFrame = args[2];
                view.labelSpacing = args[3];
                view.labelOffsetX = args[4];
                view.labelOffsetY = args[5];
                break;
            }

            case 0x126B:
                ((CityBuilding)findNode(args[0])).level = args[1];
                break;

            case 0x126C:
                ((LayoutContainer)findNode(args[0])).setSpacing(args[1], args[2]);
                break;

            case 0x126D:
                result = ((TextListBox)findNode(args[0])).lineSpacing;
                break;

            case 0x126E:
                findNode(args[0]).setGridCell(args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
                break;

            case 0x126F:
                ((LayoutContainer)findNode(args[0])).removeAll();
                break;

            case 0x1270:
                ((LayoutContainer)findNode(args[0])).updateChildBounds();
                break;

            case 0x1271:
                ((LayoutContainer)findNode(args[0])).scrollTo(args[1]);
                break;

            case 0x1272:
                if(Page.dragTarget != null)
                    result = register(Page.dragTarget.data);
                break;

            case 0x1273:
                result = new TextLabel((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x1274:
            {
                TextLabel label = (TextLabel)findNode(args[0]);
                String imageName = (String)resolve(args[1]);
                if(imageName != null)
                {
                    label.digitSprite = (Sprite) GameUtil.getGlobal(imageName);
                    label.positiveFrame = args[3];
                    label.negativeFrame = args[4];
                    label.spacing = args[5];
                    label.anchor = args[6];
                    label.showSign = args[2] == 1;
                }
                break;
            }

            case 0x1275:
            {
                TextLabel label = (TextLabel)findNode(args[0]);
                String text = (String)resolve(args[1]);
                label.text = text;
                if(text != null)
                {
                    // The text has to be a decimal int, or the native yields 0 with the raw text
                    // already stored. The text is then rebuilt from the number. Example: -5 gives
                    // -5 with showSign and 5 without, and 7 with showSign gives +7.
                    label.number = Integer.parseInt(text);
                    if(label.number >= 0)
                    {
                        if(label.showSign)
                            label.text = "+" + label.number;
                        else
                            label.text = "" + label.number;
                    }
                    else
                    {
                        if(label.showSign)
                            label.text = "-" + (-label.number);
                        else
                            label.text = "" + (-label.number);
                    }
                }
                break;
            }

            case 0x1276:
            {
                CityBuilding view = (CityBuilding)findNode(args[0]);
                view.showOverlay = args[1] == 1;
                view.overlayColor = args[2];
                break;
            }

            case 0x1277:
            {
                CityBuilding view = (CityBuilding)findNode(args[0]);
                view.background = (int[])resolve(args[1]);
                break;
            }

            case 0x1278:
            {
                Page page = ScriptSession.findFocusedElement();
                if(page != null)
                    result = register(page.data);
                break;
            }

            case 0x1279:
            {
                GameObject entry = ScriptSession.lookupEntry((Page)findNode(args[0]), args[1], args[2]);
                if(entry != null)
                    result = register(entry.data);
                break;
            }

            case 0x127A:
            {
                GameObject entry = ScriptSession.findEntryAtPoint(args[0], args[1]);
                if(entry != null)
                    result = register(entry.data);
                break;
            }

            case 0x127B:
                Page.dragTarget = findNode(args[0]);
                break;

            case 0x127C:
            {
                Page page = (Page)findNode(args[0]);
                if(page != null)
                    result = register(page.userData);
                break;
            }

            case 0x127D:
            {
                // invokes the entry's script handler stored in data[23] on the session's VM
                CommandChannel vm = ((ScriptSession)resolve(args[0])).getVm();
                GameObject entry = findNode(args[1]);
                // Only entries with a positive handler in data[23] are called. The three object
                // arguments are registered on the session's channel, where the handler resolves
                // them, while that channel's lock is held.
                if(entry != null && entry.data[23] > 0)
                {
                    synchronized(vm)
                    {
                        vm.callFunction(entry.data[23],
                            new int[] { entry.data[33], args[2], args[3], vm.register(resolve(args[4])), vm.register(resolve(args[5])),
                            vm.register(resolve(args[6])) });
                    }
                }
                break;
            }

            case 0x127E:
                if(Page.dragTarget != null)
                    result = register(Page.dragTarget);
                break;

            case 0x127F:
                result = GameUtil.pointInRect(args[0], args[1], args[2], args[3], args[4], args[5]) ? 1 : 0;
                break;

            case 0x1280:
                result = register(((ScriptSession)resolve(args[0])).getWidgets());
                break;

            case 0x1281:
                result = ((Page)findNode(args[0])).closing ? 0 : 1;
                break;

            case 0x1282:
            {
                TextListBox box = (TextListBox)findNode(args[0]);
                int[] background = (int[])resolve(args[1]);
                String iconName = (String)resolve(args[2]);
                box.background = background;
                if(iconName != null)
                {
                    box.icon = (Sprite) GameUtil.getGlobal(iconName);
                    box.iconFrame = args[3];
                }
                break;
            }

            case 0x1283:
                ((LayoutContainer)findNode(args[0])).nextPage();
                break;

            case 0x1284:
                result = findNode(args[0]).getAbsoluteX();
                break;

            case 0x1285:
                result = findNode(args[0]).getAbsoluteY();
                break;

            case 0x1286:
                ((TextListBox) findNode(args[0])).lineSpacing = args[1];
                break;

            case 0x1287:
                ((LayoutContainer)findNode(args[0])).vertical = args[1] == 1;
                break;

            case 0x1288:
                findNode(args[0]).setSize(args[1], args[2]);
                break;

            case 0x1289:
                result = findNode(args[0]).getWidth();
                break;

            case 0x128A:
                result = findNode(args[0]).getHeight();
                break;

            case 0x128B:
                findNode(args[0]).setMinimum(args[1], args[2]);
                break;

            case 0x128C:
                result = new FocusableItem((ScriptSession) host, args[0], (int[])resolve(args[0]), (String)resolve(args[1])).data[33];
                break;

            case 0x128D:
            {
                FocusableItem view = (FocusableItem)findNode(args[0]);
                view.attach(GameWorld.findActorByKey(args[1], args[2]), args[3]);
                break;
            }

            case 0x128E:
                ((FocusableItem)findNode(args[0])).attach((Actor)resolve(args[1]), args[2]);
                break;

            case 0x128F:
                result = register(((FocusableItem)findNode(args[0])).target);
                break;

            case 0x1290:
                ((FocusableItem)findNode(args[0])).setActive(args[1] == 1);
                break;

            case 0x1291:
                // Resolves argv[1] on the session's own channel and re-registers the object here,
                // moving a value from one channel's handle space to this one.
                result = register(((ScriptSession)resolve(args[0])).getVm().resolve(args[1]));
                break;

            case 0x1292:
                // the page's paint arguments are rebuilt on its next paint
                ((Page)findNode(args[0])).dirty = true;
                break;

            case 0x1293:
                // A blocking page (1) with a paint handler hides the pages below it from tick,
                // focus and paint events; 0 makes it transparent.
                ((Page)findNode(args[0])).transparent = args[1] != 1;
                break;

            case 0x1294:
                result = Page.dragging ? 1 : 0;
                break;

            case 0x1295:
                // Only 1 sets dragging; any other value clears it.
                Page.dragging = args[0] == 1;
                break;

            case 0x1296:
                result = GameUtil.rectsIntersect(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
                break;

            case 0x1297:
                result = GameUtil.rectContains(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]) ? 1 : 0;
                break;

            case 0x1298:
                if(Page.dropTarget != null)
                    result = Page.dropTarget.data[33];
                break;

            case 0x1299:
                if(Page.dropTarget != null)
                    result = register(Page.dropTarget);
                break;

            case 0x129A:
                Page.dropTarget = findNode(args[0]);
                break;

            case 0x129B:
                // The copy is made for the owning session, and its data[33] is returned like a
                // newly created element's.
                result = findNode(args[0]).duplicate((ScriptSession) host).data[33];
                break;

            case 0x129C:
                result = register(((LayoutContainer)findNode(args[0])).getChildData());
                break;

            case 0x129D:
                result = register(((LayoutContainer)findNode(args[0])).getChildDataAt(args[1]));
                break;

            case 0x129E:
                result = ((LayoutContainer)findNode(args[0])).children.size();
                break;

            case 0x129F:
                ((LayoutContainer)findNode(args[0])).addWithId(findNode(args[1]), args[2]);
                break;

            case 0x12A0:
                result = register(((LayoutContainer)findNode(args[0])).children);
                break;

            case 0x12A1:
                result = register(GameObject.createMany((ScriptSession) host, findNode(args[0]), args[1]));
                break;

            case 0x12A2:
                result = register(((LayoutContainer)findNode(args[0])).getSelectedEntry());
                break;

            case 0x12A3:
                result = register(((LayoutContainer)findNode(args[0])).getChildAt(args[1]));
                break;

            case 0x12A4:
            {
                Page page = (Page)findNode(args[0]);
                if(page.focusedNode != null)
                    result = register(page.focusedNode.data);
                break;
            }

            case 0x12A5:
                result = register(((Page)findNode(args[0])).focusedNode);
                break;

            case 0x12A6:
                result = ((Page)findNode(args[0])).isDescendant(findNode(args[1])) ? 1 : 0;
                break;

            case 0x12A7:
                result = register(ScriptSession.currentName());
                break;

            case 0x12A8:
                result = findNode(args[0]).isActive() ? 1 : 0;
                break;

            case 0x12A9:
                findNode(args[0]).setActive(args[1] == 1);
                break;

            case 0x12AA:
                RequestTask.setKeyTap(args[0]);
                break;

            case 0x12AB:
                RequestTask.setKeyDown(args[0]);
                break;

            case 0x12AC:
                RequestTask.setKeyUp(args[0]);
                break;

            case 0x12AD:
            {
                // runs the entry's removal handler (data[22]) before disposing it
                GameObject entry = findNode(args[0]);
                if(entry != null)
                {
                    if(entry.data[22] > 0)
                    {
                        synchronized(this)
                        {
                            // busy is set while this native runs, so callFunction takes its
                            // re-entrant path and the running frame survives the handler.
                            callFunction(entry.data[22], new int[] { entry.data[33] });
                        }
                    }
                    // The entry is removed and unregistered even when it has no handler.
                    entry.remove();
                    ((ScriptSession) host).unregisterEntry(entry);
                }
                break;
            }

            case 0x12AE:
                result = register(findNode(args[0]));
                break;

            case 0x12AF:
                ((Page)findNode(args[0])).keepOnTop = args[1] == 1;
                break;

            case 0x12B0:
            {
                // text offset as a percentage of the inner width
                TextWidget widget = (TextWidget)findNode(args[0]);
                int percent = args[1];
                // Example: data[5] 100, padding 4 and 4 and 50 percent give an offset of 46.
                widget.scrollOffset = (widget.data[5] - widget.data[9] - widget.data[11]) * percent / 100;
                break;
            }

            case 0x12B1:
                ((TextWidget)findNode(args[0])).scrollOffset = args[1];
                break;

            case 0x12B2:
                result = ((TextWidget)findNode(args[0])).scrollOffset;
                break;

            case 0x12B3:
            {
                Page page = ScriptSession.findElementAt(args[0], args[1]);
                if(page != null)
                    result = register(page.data);
                break;
            }

            case 0x12B4:
                ((LayoutContainer)findNode(args[0])).insert(findNode(args[1]), args[2]);
                break;

            case 0x12B5:
                ((LayoutContainer)findNode(args[0])).setHorizontalFlow(args[1], args[2]);
                break;

            case 0x12B6:
                ((LayoutContainer)findNode(args[0])).setVerticalFlow(args[1], args[2]);
                break;

            case 0x12B7:
                ((LayoutContainer)findNode(args[0])).setGridSize(args[1], args[2]);
                break;

            case 0x12B8:
                ((LayoutContainer)findNode(args[0])).setTableLayout(args[1], args[2], args[3], args[4]);
                break;

            case 0x12B9:
                ((LayoutContainer)findNode(args[0])).setCellSizeRatio(args[1], args[2]);
                break;

            case 0x12BA:
                ((LayoutContainer)findNode(args[0])).setBorderLayout(args[1], args[2], args[3], args[4]);
                break;

            case 0x12BB:
                ((TextWidget)findNode(args[0])).outlined = args[1] == 1;
                break;

            case 0x12BC:
                ((TextWidget)findNode(args[0])).textColor = args[1];
                break;

            case 0x12BD:
                ((TextWidget)findNode(args[0])).borderColor = args[1];
                break;

            case 0x12BE:
                ((TextWidget)findNode(args[0])).anchor = args[1];
                break;

            case 0x12BF:
                ((TextWidget)findNode(args[0])).background = (int[])resolve(args[1]);
                break;

            case 0x12C0:
                ((TextWidget)findNode(args[0])).iconFrame = args[1];
                break;

            case 0x12C1:
                ((TextListBox)findNode(args[0])).textColor = args[1];
                break;

            case 0x12C2:
                ((TextListBox)findNode(args[0])).outlined = args[1] == 1;
                break;

            case 0x12C3:
                result = ((TextListBox)findNode(args[0])).pageIndex;
                break;

            case 0x12C4:
                result = ((TextListBox)findNode(args[0])).pageCount;
                break;

            case 0x12C5:
                result = ((TextListBox)findNode(args[0])).lineCount;
                break;

            case 0x12C6:
                result = ((TextListBox)findNode(args[0])).visibleLines;
                break;

            case 0x12C7:
                result = ((TextListBox)findNode(args[0])).topLine;
                break;

            case 0x12C8:
                result = ((TextListBox)findNode(args[0])).maxTopLine;
                break;

            case 0x12C9:
                ((TextListBox)findNode(args[0])).background = (int[])resolve(args[1]);
                break;

            case 0x12CA:
                ((TextListBox)findNode(args[0])).iconFrame = args[1];
                break;

            case 0x12CB:
                result = register(findNode(args[0]).userData);
                break;

            case 0x12CC:
                result = register(findNode(args[0]).name);
                break;

            case 0x12CD:
                ((CityBuilding)findNode(args[0])).spriteTransform = args[1];
                break;

            case 0x12CE:
                ((CityBuilding)findNode(args[0])).spriteAnchor = args[1];
                break;

            case 0x12CF:
                ((LayoutContainer)findNode(args[0])).moveToFront(args[1]);
                break;

            case 0x12D0:
            {
                GameObject entry = findNode(args[1]);
                // 0 when the second node is missing is avoided: a missing entry gives -1 instead.
                if(entry != null)
                    result = ((LayoutContainer)findNode(args[0])).indexOf(entry);
                else
                    result = -1;
                break;
            }

            case 0x12D1:
                // Returns a handle to this channel's own owner.
                result = register(host);
                break;

            case 0x12D2:
                // Reads the interrupt flag of another session's channel without locking it.
                result = ((ScriptSession)resolve(args[0])).vm.interruptRequested ? 1 : 0;
                break;

            case 0x12D3:
                ((Page)findNode(args[0])).hidden = args[1] == 1;
                break;

            case 0x12D4:
                result = ((Page)findNode(args[0])).hidden ? 1 : 0;
                break;

            case 0x12D5:
                result = ((CityBuilding)findNode(args[0])).labelBaseFrame;
                break;

            case 0x12D6:
                result = ((CityBuilding)findNode(args[0])).labelSpacing;
                break;

            case 0x12D7:
                result = ((CityBuilding)findNode(args[0])).labelOffsetX;
                break;

            case 0x12D8:
                result = ((CityBuilding)findNode(args[0])).labelOffsetY;
                break;

            case 0x12D9:
                result = ((CityBuilding)findNode(args[0])).level;
                break;

            case 0x12DA:
                result = ((CityBuilding)findNode(args[0])).frameIndex;
                break;

            case 0x12DB:
                result = ((CityBuilding)findNode(args[0])).showOverlay ? 1 : 0;
                break;

            case 0x12DC:
                result = ((LayoutContainer)findNode(args[0])).scrollRange;
                break;

            case 0x12DD:
                result = ((LayoutContainer)findNode(args[0])).contentHeight;
                break;

            default:
                break;
            }
        }
        catch(Throwable throwable)
        {
            // Rethrows the original throwable, checked ones such as IOException from the stream
            // natives included, so the caller sees the real exception without this method
            // declaring it.
            throw rethrow(throwable);
        }
        return result;
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // Records the label for native 0x67 and always returns the display to the main screen,
        // whatever command was pressed.
        lastCommandLabel = cmd.getLabel();
        GameConfig.display.setCurrent(GameConfig.mainScreen);
        // Only a suspended run takes 1 as the result of the call that suspended it; otherwise the
        // label is just stored for 0x67.
        if(interruptRequested)
            setLastValue(1);
    }

    /**
     * Lets Java code read records under the same tag the scripts use.
     */
    public static byte[] readRecordBytes(String storeName) {
        // Uses tag 0, the same as natives 0xD0 and 0xD1, so Java code and scripts read the same
        // records.
        return GameUtil.readTaggedRecord(storeName, (byte) 0);
    }

    /**
     * Returns whatever writeTaggedRecord reports, under the same tag 0 as native 0xD1.
     */
    public static boolean writeRecordBytes(String storeName, byte[] payload) {
        return GameUtil.writeTaggedRecord(storeName, payload, (byte) 0);
    }

    // Looks up the entry whose id is stored at index 29 of the referenced data array.
    private GameObject findNode(int handle) {
        int[] data = (int[])resolve(handle);
        // A null handle, or one that resolves to null, gives null, so natives that dereference the
        // result yield 0.
        if(data != null)
            return ScriptSession.getEntry(data[29]);
        return null;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so checked throwables pass
        // through undeclared. The RuntimeException return type only lets callers write "throw
        // rethrow(...)"; the method never returns.
        throw (T) thrown;
    }
}
