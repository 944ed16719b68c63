package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Stack-based interpreter for script bytecode. One int array, localVars, is both the operand stack
 * and the call-frame store. Objects reach the stack as int handles produced by register and turned
 * back into objects by resolve.
 */
public final class CommandChannel implements CommandListener {
    public static final Hashtable cache = new Hashtable();
    private static int version = 1;
    private byte formatVersion = 0;
    private short allocCount;
    private short argCountLimit;
    /**
     * Global slots, addressed by the 4-byte operand of opcodes 12, 13, 14, 61 and 62.
     */
    private int[] heap;
    /**
     * Operand stack and frames share this array, so its length bounds the combined size of all
     * frames and operands.
     */
    private int[] localVars;
    /**
     * Index of the top stack slot. Pushes write counter + 1, and deltaTable moves this index after
     * each instruction.
     */
    private int counter;
    /**
     * Stack index of the running function's first argument. Local operands are offsets from here.
     */
    private int base;
    /**
     * Index into modules of the module whose code and bytecode are running.
     */
    private int currentMethod;
    /**
     * Number of active calls. A return at depth 0 leaves execute instead of popping a frame.
     */
    private int callDepth;
    /**
     * Byte offset of the next instruction in the running module's bytecode.
     */
    private int entryOffset;
    /**
     * Index of the running function in its module's code table.
     */
    private int argCount;
    private Object[] arrays;
    private short[] freeLinks;
    private int freeHead;
    private int capacity;
    private String[] atomNames;
    private byte[] bytecode;
    /**
     * Three ints per function: local count in the low 16 bits, start offset and exclusive end
     * offset in bytecode.
     */
    private int[] code;
    private Hashtable nameIndex;
    protected String[] stringTable;
    /**
     * Selected by the top four bits of a function reference, so only indices 0 to 15 can be
     * reached by a call.
     */
    private CommandChannel[] modules;
    private int lineGap = 5;
    /**
     * Polled before every instruction in interruptible runs. Native 8193 sets it from script.
     */
    protected boolean interruptRequested;
    /**
     * Snapshot from saveState, taken when a run stops on an interrupt.
     */
    private int[] suspendedState;
    /**
     * Set to argCount * 3 on every call and return, the start of the running function's triple in
     * code.
     */
    private int codeOffset;
    private boolean active;
    private boolean finished;
    private Object host;
    /**
     * When this is 2, host is a Quest and every global store is mirrored into its globals.
     */
    private byte ownerKind;
    /**
     * Scratch argument buffer for native calls. It grows to the largest argc seen and is never
     * shrunk.
     */
    private int[] args = new int[20];
    private String name;

    /**
     * Runs the current function's bytecode. Stops when the outermost function returns,
     * or, unless uninterruptible, when an interrupt was requested (the stack is then saved).
     */
    private void execute(boolean uninterruptible) {
        // These are cached copies of the running module's tables. Every call and return that
        // changes currentMethod reloads them together with end; otherwise the next fetch would
        // read the wrong module.
        int[] code = this.modules[this.currentMethod].code;
        byte[] bytecode = this.modules[this.currentMethod].bytecode;
        // This is the exclusive end of the running function. Reaching it ends execute even inside
        // a nested call, with no frame popped, so every function body has to close with a return
        // to keep frames balanced.
        int end = code[this.codeOffset + 2];
        while (this.entryOffset < end) {
            // The check comes before the fetch, so a suspended run resumes at the instruction it
            // had not yet started. An instruction that raised the flag, such as native 8193, has
            // already completed and advanced entryOffset. execute returns with the frames still on
            // the stack.
            if (!uninterruptible && this.interruptRequested) {
                this.suspendedState = this.saveState();
                return;
            }
            byte opcode;
            // Binary operators 1 to 11 and 17 to 19 take the second operand from the top and the
            // first from just below. They write the result into the lower slot and leave the
            // one-slot pop to deltaTable. Example: stack [.., 7, 3] under opcode 2 gives 4 in the
            // lower slot.
            switch (opcode = bytecode[this.entryOffset]) {
                case 1:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] + this.localVars[this.counter];
                    break;
                case 2:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] - this.localVars[this.counter];
                    break;
                case 3:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] * this.localVars[this.counter];
                    break;
                case 4:
                    // This is Java int division. A zero divisor throws ArithmeticException, which
                    // is not caught here, and the quotient truncates toward zero: -7 / 2 is -3.
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] / this.localVars[this.counter];
                    break;
                case 5:
                    // % takes the sign of the dividend: -7 % 3 is -1.
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] % this.localVars[this.counter];
                    break;
                case 6:
                    // The logical and/or opcodes yield 0 or 1 whatever the operand magnitudes.
                    // Both operands are already on the stack, so there is no short-circuit.
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] != 0 && this.localVars[this.counter] != 0 ? 1 : 0;
                    break;
                case 7:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] == 0 && this.localVars[this.counter] == 0 ? 0 : 1;
                    break;
                case 8:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] & this.localVars[this.counter];
                    break;
                case 9:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] | this.localVars[this.counter];
                    break;
                case 10:
                    // Java uses only the low five bits of the shift count, so a count of 33 shifts
                    // by 1.
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] << this.localVars[this.counter];
                    break;
                case 11:
                    // This is an arithmetic shift that copies the sign bit in, so -8 >> 1 is -4.
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] >> this.localVars[this.counter];
                    break;
                case 12:
                    // The global is incremented in place and the stack is not touched. In a quest
                    // the new value is mirrored, just like a store by opcode 62.
                    this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)]++;
                    if (this.ownerKind == 2) {
                        GameUtil.storeGlobal(((Quest) this.host).globals, GameUtil.readInt(bytecode, this.entryOffset + 1),
                                this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)]);
                    }
                    break;
                case 13:
                    // Pushes a global plus a signed immediate byte without changing the global. A
                    // byte of 0xFF adds -1.
                    this.localVars[this.counter + 1] = this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)] + bytecode[this.entryOffset + 5];
                    break;
                case 14:
                    this.localVars[this.counter + 1] = this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)] - bytecode[this.entryOffset + 5];
                    break;
                case 17:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] == this.localVars[this.counter] ? 1 : 0;
                    break;
                case 18:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] > this.localVars[this.counter] ? 1 : 0;
                    break;
                case 19:
                    this.localVars[this.counter - 1] = this.localVars[this.counter - 1] < this.localVars[this.counter] ? 1 : 0;
                    break;
                case 20:
                    // The top is compared in place with a sign-extended byte, so immediates are
                    // limited to -128..127.
                    this.localVars[this.counter] = this.localVars[this.counter] == bytecode[this.entryOffset + 1] ? 1 : 0;
                    break;
                case 21:
                    this.localVars[this.counter] = this.localVars[this.counter] > bytecode[this.entryOffset + 1] ? 1 : 0;
                    break;
                case 22:
                    this.localVars[this.counter] = this.localVars[this.counter] < bytecode[this.entryOffset + 1] ? 1 : 0;
                    break;
                case 23:
                    this.localVars[this.counter] = this.localVars[this.counter] == bytecode[this.entryOffset + 1] ? 0 : 1;
                    break;
                case 24:
                    // The local is incremented in place. The 4-byte operand is an offset from
                    // base, not an absolute slot.
                    this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)]++;
                    break;
                case 25:
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)] + bytecode[this.entryOffset + 5];
                    break;
                case 26:
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)] - bytecode[this.entryOffset + 5];
                    break;
                case 27:
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    break;
                case 28:
                    this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)] = this.localVars[this.counter];
                    break;
                case 29:
                    // Pushes a copy of the slot n below the top. n = 0 duplicates the top and n =
                    // 1 copies the value beneath it.
                    this.localVars[this.counter + 1] = this.localVars[this.counter - bytecode[this.entryOffset + 1]];
                    break;
                case 33:
                    // Jump targets are unsigned 16-bit offsets from the function's start offset.
                    // Because continue skips the per-opcode advance, the target is used exactly.
                    this.entryOffset = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff);
                    continue;
                case 34:
                    // A taken branch pops the condition itself, because continue bypasses
                    // deltaTable. A branch not taken leaves that pop to the table.
                    if (this.localVars[this.counter] != 0) {
                        this.entryOffset = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff);
                        this.counter--;
                        continue;
                    }
                    break;
                case 35:
                    if (this.localVars[this.counter] == 0) {
                        this.entryOffset = code[this.codeOffset + 1] + (GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff);
                        this.counter--;
                        continue;
                    }
                    break;
                case 36:
                case 46: {
                    // call: 36 takes the target from the code, 46 from the stack
                    int argc = bytecode[this.entryOffset + 1] & 0xff;
                    int target;
                    if (opcode == 36) {
                        target = GameUtil.readShort(bytecode, this.entryOffset + 2) & 0xffff;
                    } else {
                        // The popped reference is masked to 16 bits, so a negative value pushed by
                        // opcode 63 reads back as the original short.
                        target = this.localVars[this.counter] & 0xffff;
                        this.counter--;
                    }
                    int targetModule;
                    // Target encoding: the top four bits select a module and the low twelve bits
                    // select a function, so a module holds at most 4096 reachable functions.
                    if ((target & 0xf000) != 0) {
                        // Example: 0x3012 gives module 3 and, after the mask below, function
                        // 0x012, which is 18.
                        targetModule = (target & 0xf000) >> 12;
                        // module numbers in a called module's code refer to that module's own table
                        if (this.currentMethod != 0 && opcode == 36) {
                            CommandChannel module = this.modules[this.currentMethod].modules[targetModule];
                            for (int m = 0; m < this.modules.length; m++) {
                                if (module == this.modules[m]) {
                                    targetModule = m;
                                    break;
                                }
                            }
                        }
                        // The tables switch before the local count is read at target * 3, because
                        // that count belongs to the callee's module.
                        code = this.modules[targetModule].code;
                        bytecode = this.modules[targetModule].bytecode;
                        target &= 0xfff;
                    } else if (opcode == 36) {
                        targetModule = this.currentMethod;
                    } else {
                        targetModule = 0;
                        code = this.modules[0].code;
                        bytecode = this.modules[0].bytecode;
                    }
                    // Frame layout: the arguments already on the stack become the callee's first
                    // locals, starting at newBase, and the locals follow them. Example: counter
                    // 10, argc 2 and localCount 3 give newBase 9, zeroed locals at 11..13, saved
                    // words at 14..17, and counter 17.
                    int newBase = this.counter - argc + 1;
                    // The local count excludes the arguments, and only its low 16 bits are used.
                    int localCount = code[target * 3] & 0xffff;
                    // Locals are zeroed so that a frame never sees values left behind by an
                    // earlier call at the same depth.
                    for (int slot = this.counter + 1; slot <= this.counter + localCount; slot++) {
                        this.localVars[slot] = 0;
                    }
                    this.counter += localCount;
                    // Four saved words, in the order base, currentMethod, argCount, return offset.
                    // Both return opcodes read them back from the top down, so they depend on this
                    // exact order.
                    this.localVars[this.counter + 1] = this.base;
                    this.localVars[this.counter + 2] = this.currentMethod;
                    this.localVars[this.counter + 3] = this.argCount;
                    if (opcode == 36) {
                        // The return offset skips the whole call instruction. For 36 that is 4
                        // bytes: opcode, count and a 2-byte target. For 46 it is 2 bytes: opcode
                        // and count.
                        this.localVars[this.counter + 4] = this.entryOffset + 4;
                    } else {
                        this.localVars[this.counter + 4] = this.entryOffset + 2;
                    }
                    this.counter += 4;
                    // From here on, local offsets count from the first argument.
                    this.base = newBase;
                    this.currentMethod = targetModule;
                    // The depth lets a return tell a nested frame apart from the outermost
                    // function.
                    this.callDepth++;
                    // argCount now holds the callee's function index. codeOffset is derived from
                    // it right below.
                    this.argCount = target;
                    this.codeOffset = this.argCount * 3;
                    // Execution starts at the callee's start offset. Because continue skips the
                    // per-opcode advance, nothing is added to it.
                    this.entryOffset = code[this.codeOffset + 1];
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 37: {
                    // return without a value
                    if (this.callDepth == 0) {
                        return;
                    }
                    // This assumes the callee's operand stack is empty, so the top slot holds the
                    // saved return offset. Anything left above it would be read back as the frame
                    // words.
                    this.entryOffset = this.localVars[this.counter];
                    this.argCount = this.localVars[this.counter - 1];
                    this.currentMethod = this.localVars[this.counter - 2];
                    code = this.modules[this.currentMethod].code;
                    bytecode = this.modules[this.currentMethod].bytecode;
                    // frameBase is captured before base is restored, because the callee's base
                    // marks where its frame began.
                    int frameBase = this.base;
                    this.base = this.localVars[this.counter - 3];
                    this.callDepth--;
                    // This drops the arguments, locals and saved words. The caller's top ends one
                    // slot below the first argument, as if the call had consumed its arguments and
                    // produced nothing.
                    this.counter = frameBase - 1;
                    // The caller's function triple is found again from its index, which restores
                    // codeOffset and end together.
                    this.codeOffset = this.argCount * 3;
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 38: {
                    // return with the value on top of the stack
                    if (this.callDepth == 0) {
                        return;
                    }
                    // The result must be the only value above the saved words, because the frame
                    // words are read from counter - 1 downward.
                    int result = this.localVars[this.counter];
                    this.entryOffset = this.localVars[this.counter - 1];
                    this.argCount = this.localVars[this.counter - 2];
                    this.currentMethod = this.localVars[this.counter - 3];
                    code = this.modules[this.currentMethod].code;
                    bytecode = this.modules[this.currentMethod].bytecode;
                    int frameBase = this.base;
                    this.base = this.localVars[this.counter - 4];
                    this.callDepth--;
                    // The result takes the slot of the first argument, so a call nets one value.
                    // With argc 2 it replaces the two arguments. With argc 0 it lands one slot
                    // above the caller's old top.
                    this.counter = frameBase;
                    this.localVars[this.counter] = result;
                    this.codeOffset = this.argCount * 3;
                    end = code[this.codeOffset + 2];
                    continue;
                }
                case 39:
                case 70: {
                    // native call; 70 stores the result in a local, 39 pushes it
                    short function = GameUtil.readShort(bytecode, this.entryOffset + 1);
                    int argc = bytecode[this.entryOffset + 3] & 0xff;
                    boolean keepResult = bytecode[this.entryOffset + 4] == 1;
                    // args only ever grows. Entries past argc may still hold values from an
                    // earlier call, so natives must read only their own count.
                    if (this.args.length < argc) {
                        this.args = new int[argc];
                    }
                    // Arguments are copied in push order, so argv[0] is the deepest one.
                    System.arraycopy(this.localVars, this.counter - argc + 1, this.args, 0, argc);
                    // The arguments are popped before dispatch. A kept result is pushed onto the
                    // stack as it stands after this pop.
                    this.counter -= argc;
                    int result;
                    try {
                        int[] argv = this.args;
                        int value;
                        dispatch: {
                            // Ids 16384 to 20479 go to the Quest host and ids below 4865 go to
                            // callFunction. All other ids go to the switch below. A call in the
                            // first range on a host that is not a Quest fails the cast and yields
                            // 0.
                            if (function >= 16384 && function < 20480) {
                                value = ((Quest) this.host).call(function, argv);
                            } else if (function < 4865) {
                                value = this.callFunction(function, argv);
                            } else {
                                // An id missing from this switch is not an error; it yields 0 like
                                // any call without a value.
                                switch (function) {
                                    case 4865: {
                                        DataBundle.spriteSheet = (Sprite) this.resolve(argv[0]);
                                        Object[] keys = (Object[]) this.resolve(argv[1]);
                                        // keySet and intKeys are cleared before being refilled, so
                                        // each call replaces the previous contents. Each key maps
                                        // to itself, giving set membership.
                                        DataBundle.keySet.clear();
                                        for (int i = 0; i < keys.length; i++) {
                                            DataBundle.keySet.put(keys[i], keys[i]);
                                        }
                                        DataBundle.flags = (int[]) this.resolve(argv[2]);
                                        DataBundle.intKeys.clear();
                                        int[] ks = (int[]) this.resolve(argv[3]);
                                        for (int i = 0; i < ks.length; i++) {
                                            DataBundle.intKeys.put(new Integer(ks[i]), new Integer(ks[i]));
                                        }
                                        int[] regs = (int[]) this.resolve(argv[4]);
                                        // This is a positional register array. It must have at
                                        // least 21 entries, since index 20 is read.
                                        DataBundle.viewX = regs[0];
                                        DataBundle.viewY = regs[1];
                                        DataBundle.viewW = regs[2];
                                        DataBundle.viewH = regs[3];
                                        DataBundle.scrollX = regs[4];
                                        DataBundle.scrollY = regs[5];
                                        DataBundle.zoom = regs[6];
                                        DataBundle.pitch = regs[7];
                                        DataBundle.yaw = regs[8];
                                        DataBundle.roll = regs[9];
                                        DataBundle.lightX = regs[10];
                                        DataBundle.lightY = regs[11];
                                        DataBundle.lightZ = regs[12];
                                        DataBundle.fogNear = regs[14];
                                        DataBundle.fogFar = regs[15];
                                        DataBundle.fogColor = regs[16];
                                        DataBundle.ambient = regs[18];
                                        DataBundle.shadowDepth = regs[20];
                                        break;
                                    }
                                    case 4866:
                                        value = this.register(new SpriteSet((Sprite[]) this.resolve(argv[0]),
                                                (byte[]) this.resolve(argv[1])));
                                        break dispatch;
                                    case 4867: {
                                        SpriteAnimation anim;
                                        (anim = new SpriteAnimation((String) this.resolve(argv[0]))).setFrameSet((SpriteSet) this.resolve(argv[1]));
                                        value = this.register(anim);
                                        break dispatch;
                                    }
                                    case 4868: {
                                        SpriteAnimation anim;
                                        (anim = (SpriteAnimation) this.resolve(argv[0])).play(argv[1], 0, -1, null);
                                        anim.setPlaying(true);
                                        break;
                                    }
                                    case 4869: {
                                        Object[] entries;
                                        // A fresh array is made, so later changes to the script's
                                        // array do not reach DataBundle.animations.
                                        DataBundle.animations = new SpriteAnimation[(entries = (Object[]) this.resolve(argv[0])).length];
                                        System.arraycopy(entries, 0, DataBundle.animations, 0, entries.length);
                                        break;
                                    }
                                    case 4870:
                                        // The channel is narrowed to a byte, so only its low eight
                                        // bits reach the player.
                                        value = DataBundle.soundPlayer.play((byte) argv[0], (String) this.resolve(argv[1]), null);
                                        break dispatch;
                                    case 4871:
                                        value = DataBundle.soundPlayer.isPlaying(argv[0]) ? 1 : 0;
                                        break dispatch;
                                    case 4872:
                                        value = this.register(DataBundle.soundPlayer.getClip(argv[0]));
                                        break dispatch;
                                    case 4873:
                                        DataBundle.sfxMuted = argv[0] == 1;
                                        break;
                                    case 4880:
                                        value = this.register(DataBundle.animations[argv[0]].getName());
                                        break dispatch;
                                    case 4881:
                                        value = GameWorld.selectedIndex;
                                        break dispatch;
                                    case 4882:
                                        value = GameWorld.mapSeed;
                                        break dispatch;
                                    case 4883:
                                        ClientData.setProfile((String) this.resolve(argv[0]));
                                        break;
                                    case 4884:
                                        // This makes an empty table. Entries stay null until 4885
                                        // fills them, and 4886 on an empty entry throws and yields
                                        // 0.
                                        DataBundle.frameSheets = new SpriteAnimation[argv[0]];
                                        break;
                                    case 4885:
                                        DataBundle.frameSheets[argv[0]] = (SpriteAnimation) this.resolve(argv[1]);
                                        break;
                                    case 4886: {
                                        SpriteAnimation copy;
                                        (copy = DataBundle.frameSheets[argv[0]].copy())
                                                .play(argv[1], argv[2], argv[3], (Actor) this.resolve(argv[4]));
                                        value = this.register(copy);
                                        break dispatch;
                                    }
                                    case 4887:
                                        ((SpriteAnimation) this.resolve(argv[0])).setX(argv[1]);
                                        ((SpriteAnimation) this.resolve(argv[0])).setY(argv[2]);
                                        break;
                                    case 4888:
                                        value = this.register(((SpriteAnimation) this.resolve(argv[0])).frameAt(argv[1]));
                                        break dispatch;
                                    case 4889:
                                        value = GameWorld.spawnPoint;
                                        break dispatch;
                                    case 4897:
                                        GameUtil.drawIconRow((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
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
                                    case 4902: {
                                        SpriteAnimation anim;
                                        (anim = (SpriteAnimation) this.resolve(argv[0])).draw((Graphics) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    }
                                    case 4913:
                                        DataBundle.hasOverlay = false;
                                        DataBundle.overlayTarget = null;
                                        break;
                                    case 4914:
                                        DataBundle.overlayCoords = (int[]) this.resolve(argv[0]);
                                        DataBundle.overlayX = argv[1];
                                        DataBundle.overlayY = argv[2];
                                        DataBundle.overlayOffsetX = 0;
                                        DataBundle.overlayOffsetY = 0;
                                        DataBundle.overlayActive = true;
                                        break;
                                    case 4915:
                                        DataBundle.overlayActive = false;
                                        DataBundle.overlayCoords = null;
                                        break;
                                    case 4916:
                                        DataBundle.particleEmitter = new ParticleEmitter(argv[0], argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break;
                                    case 4917:
                                        DataBundle.particleEmitter = null;
                                        break;
                                    case 4918:
                                        if (DataBundle.particleEmitter != null) {
                                            DataBundle.particleEmitter.setParameter(argv[0], argv[1]);
                                        }
                                        break;
                                    case 4919:
                                        GameWorld.entityTable = (OrderedMap) this.resolve(argv[0]);
                                        break;
                                    case 4920:
                                        // This needs flags assigned by 4865 first; otherwise the
                                        // write throws and the call yields 0.
                                        DataBundle.flags[5] = 1;
                                        break;
                                    case 4921:
                                        ActorEffects.clear();
                                        break;
                                    case 8192:
                                        value = this.register(GameUtil.loadData((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 8193:
                                        // The flag takes effect before the next instruction. The
                                        // check at the top of the loop suspends the run with this
                                        // call already completed.
                                        this.interruptRequested = true;
                                        break;
                                    case 8194:
                                        this.setLastValue(argv[0]);
                                        break;
                                    case 8195:
                                        value = this.register(Integer.toHexString(argv[0]));
                                        break dispatch;
                                    case 8196:
                                        // Milliseconds are truncated to whole seconds and narrowed
                                        // to int.
                                        value = (int) (GameUtil.nowMillis() / 1000L);
                                        break dispatch;
                                    case 8208:
                                        value = this.register(GameUtil.split((String) this.resolve(argv[0]),
                                                ((String) this.resolve(argv[1])).charAt(0)));
                                        break dispatch;
                                    case 8210:
                                        RequestTask.cancelled = true;
                                        break;
                                    case 8211:
                                        RequestTask.cancelAll();
                                        break;
                                    case 8212:
                                        ((RequestTask) this.resolve(argv[0])).response = null;
                                        break;
                                    case 8215:
                                        SanguoMIDlet.instance.platformRequest((String) this.resolve(argv[0]));
                                        break;
                                    case 8216:
                                        // The request runs on its own thread and this returns at
                                        // once. With keepResult set, the script still gets 0.
                                        new Thread(new RequestTask((String) this.resolve(argv[0]), 1, this, false)).start();
                                        break;
                                    case 8217: {
                                        String url = (String) this.resolve(argv[0]);
                                        if (argv[1] == 1) {
                                            // With argv[1] == 1 the url is prefixed with "p"
                                            // before the task is built.
                                            url = new StringBuffer().append("p").append(url).toString();
                                        }
                                        RequestTask task;
                                        (task = new RequestTask(url, 0, this, false)).params = (OrderedMap) this.resolve(argv[2]);
                                        task.postData = (byte[]) this.resolve(argv[3]);
                                        new Thread(task).start();
                                        // The task's handle is returned while the thread is still
                                        // running. Results are read later with 8218 and status
                                        // with 8227.
                                        value = this.register(task);
                                        break dispatch;
                                    }
                                    case 8218:
                                        value = this.register(((RequestTask) this.resolve(argv[0])).result);
                                        break dispatch;
                                    case 8219: {
                                        String url = (String) this.resolve(argv[0]);
                                        if (argv[1] == 1) {
                                            url = new StringBuffer().append("p").append(url).toString();
                                        }
                                        // Same as 8217 except for the last constructor flag.
                                        RequestTask task;
                                        (task = new RequestTask(url, 0, this, true)).params = (OrderedMap) this.resolve(argv[2]);
                                        task.postData = (byte[]) this.resolve(argv[3]);
                                        new Thread(task).start();
                                        value = this.register(task);
                                        break dispatch;
                                    }
                                    case 8220:
                                        value = DataBundle.connectionState;
                                        break dispatch;
                                    case 8221:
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
                                        GameUtil.drawString((Graphics) this.resolve(argv[0]), (String) this.resolve(argv[1]), argv[2],
                                                argv[3], argv[4], argv[5], argv[6]);
                                        break;
                                    case 8225:
                                        GameUtil.drawBorderedString((Graphics) this.resolve(argv[0]), (String) this.resolve(argv[1]),
                                                argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break;
                                    case 8226:
                                        // The two strings are joined with a newline into a single
                                        // argument for a type-2 request.
                                        new Thread(new RequestTask(new StringBuffer().append((String) this.resolve(argv[0]))
                                                .append("\n").append((String) this.resolve(argv[1])).toString(), 2, this,
                                                false)).start();
                                        break;
                                    case 8227:
                                        value = ((RequestTask) this.resolve(argv[0])).status;
                                        break dispatch;
                                    case 8233:
                                        // This is the number of text lines that fit below argv[0].
                                        // Example: height 320, argv[0] 40 and lineHeight 20 give
                                        // 14. A zero lineHeight throws and yields 0.
                                        value = (DataBundle.screenHeight - argv[0]) / RequestTask.lineHeight;
                                        break dispatch;
                                    case 8249: {
                                        // Any nonzero argument selects stroke style 1
                                        // (Graphics.DOTTED); zero selects Graphics.SOLID.
                                        int style = argv[1] != 0 ? 1 : 0;
                                        ((Graphics) this.resolve(argv[0])).setStrokeStyle(style);
                                        break;
                                    }
                                    case 8251:
                                        GameUtil.drawFrame((Graphics) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 8265: {
                                        String[] lines = GameUtil.splitLines((String) this.resolve(argv[1]), argv[3], RequestTask.font);
                                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Line i is
                                        // drawn lineHeight * i below the first.
                                        for (int i = 0; i < lines.length; i++) {
                                            ((Graphics) this.resolve(argv[0]))
                                                    .drawString(lines[i], argv[2], argv[3] + RequestTask.lineHeight * i, 20);
                                        }
                                        break;
                                    }
                                    case 8267:
                                        value = this.register(GameWorld.player.info);
                                        break dispatch;
                                    case 12289: {
                                        Panel panel;
                                        (panel = (Panel) this.resolve(argv[0])).reset();
                                        panel.layout();
                                        DataBundle.clientData.progress = 0;
                                        panel.dirty = true;
                                        break;
                                    }
                                    case 12290: {
                                        ClientData store;
                                        // The messages vector is copied, so later changes to it do
                                        // not alter the returned array.
                                        String[] messages = new String[(store = DataBundle.clientData).messages.size()];
                                        store.messages.copyInto(messages);
                                        value = this.register(messages);
                                        break dispatch;
                                    }
                                    case 12291:
                                        DataBundle.setEnabled(argv[0] == 1);
                                        break;
                                    case 12292:
                                        GameUtil.showText((String) this.resolve(argv[0]));
                                        break;
                                    case 12293:
                                        DataBundle.setState(argv[0]);
                                        break;
                                    case 12294:
                                        value = DataBundle.clientData.progress;
                                        break dispatch;
                                    case 12295:
                                        DataBundle.clientData.setSync(argv[0] == 1);
                                        break;
                                    case 12296:
                                        value = DataBundle.storedValue;
                                        break dispatch;
                                    case 12297:
                                        DataBundle.clientData.save();
                                        break;
                                    case 12298:
                                        // Cache entries are keyed by the pair argv[0], argv[1]
                                        // through cacheKey. 12300 removes by the same pair.
                                        GameUtil.objectCache.put(GameUtil.cacheKey(argv[0], argv[1]), this.resolve(argv[2]));
                                        break;
                                    case 12299:
                                        GameUtil.releaseCached(argv[0]);
                                        break;
                                    case 12300:
                                        GameUtil.objectCache.remove(GameUtil.cacheKey(argv[0], argv[1]));
                                        break;
                                    case 12301:
                                        GameUtil.objectCache.clear();
                                        break;
                                    case 12302: {
                                        ClientData store = DataBundle.clientData;
                                        // The store is deleted and both in-memory tables are
                                        // reset, so memory matches an empty store.
                                        GameUtil.deleteStore("clientdata.db");
                                        store.records.reset();
                                        store.settings.reset();
                                        break;
                                    }
                                    case 12316:
                                        value = this.register(GameUtil.wrapText((String) this.resolve(argv[0]), argv[1], RequestTask.font, false));
                                        break dispatch;
                                    case 12336:
                                        GameUtil.drawLabel((Graphics) this.resolve(argv[0]), (Sprite) this.resolve(argv[1]), argv[2],
                                                (String) this.resolve(argv[3]), argv[4], argv[5], argv[6], argv[7]);
                                        break;
                                    case 12352:
                                        value = this.register(new String[argv[0]]);
                                        break dispatch;
                                    case 12353:
                                        value = this.register(new Sprite[argv[0]]);
                                        break dispatch;
                                    case 12357:
                                        value = GameUtil.selectString((String[]) this.resolve(argv[0]), false);
                                        break dispatch;
                                    case 12358:
                                        value = GameUtil.selectString((String[]) this.resolve(argv[0]), true);
                                        break dispatch;
                                    case 12369:
                                        value = this.register(GameUtil.decode((byte[]) this.resolve(argv[0])));
                                        break dispatch;
                                    case 12370:
                                        value = RequestTask.pendingCount();
                                        break dispatch;
                                    case 12384:
                                        value = SoundControl.play(argv[0]);
                                        break dispatch;
                                    case 12385:
                                        value = SoundControl.stop(argv[0]);
                                        break dispatch;
                                    case 12386:
                                        value = SoundControl.isPlaying(argv[0]);
                                        break dispatch;
                                    case 12387:
                                        SoundControl.setVolume(argv[0]);
                                        break;
                                    case 12388:
                                        SoundControl.stopAll();
                                        break;
                                    case 12400:
                                        // A length of 0 or less skips the copy; a negative length
                                        // would make System.arraycopy throw.
                                        if (argv[4] > 0) {
                                            System.arraycopy((int[]) this.resolve(argv[0]), argv[1], this.resolve(argv[2]),
                                                    argv[3], argv[4]);
                                        }
                                        break;
                                    case 12416:
                                        // argv[1] is boxed as an Integer and argv[2] is passed as
                                        // the resolved object.
                                        value = ((ScriptHost) this.host).call((String) this.resolve(argv[0]),
                                                new Object[]{new Integer(argv[1]), this.resolve(argv[2])});
                                        break dispatch;
                                    case 12418:
                                        ScriptHost.load((String) this.resolve(argv[0]));
                                        break;
                                    case 12419:
                                        ScriptHost.unload(argv[0]);
                                        break;
                                    case 12420:
                                        value = this.register(Popup.create(argv[0], 0));
                                        break dispatch;
                                    case 12421:
                                        value = this.register(ScriptHost.current());
                                        break dispatch;
                                    case 12432: {
                                        Quest quest;
                                        // An unknown quest counts as not done and yields 0.
                                        value = (quest = Quest.find(argv[0], false)) != null ? quest.isDone(argv[1]) ? 1 : 0 : 0;
                                        break dispatch;
                                    }
                                    case 12433:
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
                                        ((Actor) this.resolve(argv[0])).setLines((String[]) this.resolve(argv[1]));
                                        break;
                                    case 20482: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean visible = argv[1] == 1;
                                        actor.body.setVisible(visible);
                                        break;
                                    }
                                    case 20483: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String animName = (String) this.resolve(argv[1]);
                                        // The key is "vmDataAnimate" followed by the name. The
                                        // animation is removed from the body and from the actor's
                                        // table under that key.
                                        String key = new StringBuffer().append("vmDataAnimate").append(animName).toString();
                                        SpriteAnimation anim = (SpriteAnimation) actor.animations.get(key);
                                        actor.body.removeAnimation(anim);
                                        actor.animations.remove(key);
                                        break;
                                    }
                                    case 20484: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        boolean show = argv[2] == 1;
                                        if (show) {
                                            actor.body.showEffect(effect);
                                            break;
                                        }
                                        actor.body.hideEffect(effect);
                                        break;
                                    }
                                    case 20485:
                                        ((Actor) this.resolve(argv[0]))
                                                .setOptions((String) this.resolve(argv[1]), (String[]) this.resolve(argv[2]));
                                        break;
                                    case 20486:
                                        value = ((Actor) this.resolve(argv[0])).checkFlags((String[]) this.resolve(argv[1])) ? 1 : 0;
                                        break dispatch;
                                    case 20487: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String effect = (String) this.resolve(argv[1]);
                                        value = actor.body.hasEffect(effect) ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20488:
                                        value = this.register(((Actor) this.resolve(argv[0])).body.getEffects());
                                        break dispatch;
                                    case 20489:
                                        value = this.register(((Actor) this.resolve(argv[0])).name);
                                        break dispatch;
                                    case 20496: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String script = (String) this.resolve(argv[1]);
                                        actor.setScript(script);
                                        break;
                                    }
                                    case 20497:
                                        value = ((Actor) this.resolve(argv[0])).team;
                                        break dispatch;
                                    case 20498: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int team = argv[1];
                                        // The team is narrowed to a byte, so values outside
                                        // -128..127 wrap.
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
                                        value = ((Actor) this.resolve(argv[0])).attack;
                                        break dispatch;
                                    case 20504:
                                        value = ((Actor) this.resolve(argv[0])).defense;
                                        break dispatch;
                                    case 20505: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        value = this.register(new int[]{actor.body.getX(), actor.body.getY()});
                                        break dispatch;
                                    }
                                    case 20512: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int x = argv[1];
                                        int y = argv[2];
                                        actor.body.setPosition(x, y);
                                        break;
                                    }
                                    case 20513:
                                        value = ((Actor) this.resolve(argv[0])).body.getWidth();
                                        break dispatch;
                                    case 20514:
                                        value = ((Actor) this.resolve(argv[0])).body.getHeight();
                                        break dispatch;
                                    case 20515: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String text = (String) this.resolve(argv[1]);
                                        actor.body.say(text, argv[2], argv[3], argv[4], actor, false);
                                        break;
                                    }
                                    case 20516: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        SpriteAnimation anim = (SpriteAnimation) this.resolve(argv[1]);
                                        int x = argv[2];
                                        int y = argv[3];
                                        anim.setX(x);
                                        anim.setY(y);
                                        anim.setPlaying(true);
                                        // Attachments are keyed by the animation's id. The id is
                                        // also returned, so 20528 can remove the attachment later.
                                        actor.attachments.put(new Integer(anim.getId()), anim);
                                        value = anim.getId();
                                        break dispatch;
                                    }
                                    case 20517:
                                        ((Actor) this.resolve(argv[0])).setActive(argv[1] == 1);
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
                                        value = this.register(((Actor) this.resolve(argv[0])).getInfo());
                                        break dispatch;
                                    case 20528: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int id = argv[1];
                                        actor.attachments.remove(new Integer(id));
                                        break;
                                    }
                                    case 20529: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int kind = argv[1];
                                        String text = (String) this.resolve(argv[2]);
                                        actor.body.addLabel((byte) kind, text, argv[3], argv[4], argv[5], argv[6], argv[7], argv[8]);
                                        break;
                                    }
                                    case 20530: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int kind = argv[1];
                                        String text = (String) this.resolve(argv[2]);
                                        actor.body.addLabelBox((byte) kind, text, argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                argv[9], argv[10], argv[11], argv[12]);
                                        break;
                                    }
                                    case 20531: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int first = argv[1];
                                        int second = argv[2];
                                        actor.body.playAction(actor.body.getDefaultAction(), first, second);
                                        break;
                                    }
                                    case 20532: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean fixed = argv[1] == 1;
                                        actor.fixed = fixed;
                                        // The body is frozen when the actor is not fixed and
                                        // unfrozen when it is.
                                        actor.body.setFrozen(!actor.fixed);
                                        break;
                                    }
                                    case 20533: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        actor.originX = argv[1];
                                        actor.originY = argv[2];
                                        actor.boundLeft = argv[3];
                                        actor.boundTop = argv[4];
                                        actor.boundRight = argv[5];
                                        actor.boundBottom = argv[6];
                                        // The body frame's anchor follows the new origin.
                                        actor.body.frame.anchorX = actor.originX;
                                        actor.body.frame.anchorY = actor.originY;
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
                                        actor.body.setColors(colors);
                                        break;
                                    }
                                    case 20535: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String overlay = (String) this.resolve(argv[1]);
                                        int mode = argv[2];
                                        Object spriteName = this.resolve(argv[3]);
                                        int[] frames = (int[]) this.resolve(argv[4]);
                                        // A null sprite name clears the overlay's sprite and
                                        // frames instead of resolving one.
                                        if (spriteName == null) {
                                            actor.body.setOverlay(overlay, mode, null, null);
                                            break;
                                        }
                                        actor.body.setOverlay(overlay, mode, (Sprite) GameUtil.getSprite((String) spriteName), frames);
                                        break;
                                    }
                                    case 20536:
                                        ((Actor) this.resolve(argv[0])).body.clearOverlay();
                                        break;
                                    case 20537: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean flipped = argv[1] == 1;
                                        actor.body.setFlipped(flipped);
                                        break;
                                    }
                                    case 20544: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean shadow = argv[1] == 1;
                                        actor.body.setShadow(shadow);
                                        break;
                                    }
                                    case 20545:
                                        value = ((Actor) this.resolve(argv[0])).tileX;
                                        break dispatch;
                                    case 20546:
                                        value = ((Actor) this.resolve(argv[0])).tileY;
                                        break dispatch;
                                    case 20547:
                                        value = ((Actor) this.resolve(argv[0])).id;
                                        break dispatch;
                                    case 20548:
                                        value = ((Actor) this.resolve(argv[0])).body.getDefaultAction();
                                        break dispatch;
                                    case 20549: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String clip = (String) this.resolve(argv[1]);
                                        value = this.register(actor.body.findClip(clip));
                                        break dispatch;
                                    }
                                    case 20550: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int event = argv[1];
                                        Object data = this.resolve(argv[2]);
                                        actor.sendEvent(event, data);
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
                                        // Any current movement is stopped first, so a failed or
                                        // skipped move leaves the actor standing.
                                        actor.stopMoving();
                                        if (GameWorld.map != null) {
                                            // A negative facing keeps the body's present facing.
                                            if (facing < 0) {
                                                facing = actor.body.getFacing();
                                            }
                                            // This yields 1 only when moveTo reports a move. With
                                            // no map loaded it yields 0.
                                            moved = actor.moveTo(actor.body.getX(), actor.body.getY(), targetX, targetY, speed, facing, -1, route, flag);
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
                                        if (GameWorld.map != null) {
                                            if (facing < 0) {
                                                facing = actor.body.getFacing();
                                            }
                                            int fromX = actor.body.getX();
                                            int fromY = actor.body.getY();
                                            int toX = target.body.getX();
                                            int toY = target.body.getY();
                                            // The actor moves toward the target's current
                                            // position, and the target's id is passed where the
                                            // point version passes -1.
                                            moved = actor.moveTo(fromX, fromY, toX, toY, speed, facing, target.id, route, flag);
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
                                        actor.body.setFacing(facing);
                                        // Facing and action are set to the same value.
                                        actor.body.setAction(facing);
                                        break;
                                    }
                                    case 20561: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int targetId = argv[1];
                                        boolean notify = argv[2] == 1;
                                        Actor target;
                                        if ((target = GameWorld.findActor(targetId)) != null) {
                                            // The target's frame buffer is reused as the output of
                                            // faceToward. Element 0 is then used as facing and
                                            // action, element 1 as frame.
                                            int[] facing = target.body.frame.buffer;
                                            GameUtil.faceToward(actor.body.getDefaultAction(), actor.body.getStep(), actor.body.getX(),
                                                    actor.body.getY(), target.body.getX(), target.body.getY(), facing);
                                            // A locked body keeps its facing but still takes the
                                            // new action and frame.
                                            if (!actor.body.isLocked()) {
                                                actor.body.setFacing(facing[0]);
                                            }
                                            actor.body.setAction(facing[0]);
                                            actor.body.setFrame(facing[1]);
                                            if (notify) {
                                                actor.sendEvent(10040, null);
                                            }
                                        }
                                        break;
                                    }
                                    case 20562:
                                        value = this.register(((Actor) this.resolve(argv[0])).data);
                                        break dispatch;
                                    case 20563:
                                        value = ((Actor) this.resolve(argv[0])).body.getFacing();
                                        break dispatch;
                                    case 20564: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int speed = argv[1];
                                        actor.body.setSpeed(speed);
                                        break;
                                    }
                                    case 20565:
                                        value = ((Actor) this.resolve(argv[0])).body.getStep();
                                        break dispatch;
                                    case 20566: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int frame = argv[1];
                                        actor.body.setFrame(frame);
                                        break;
                                    }
                                    case 20567:
                                        ((Actor) this.resolve(argv[0])).setAutoMove(argv[1] == 1);
                                        break;
                                    case 20568:
                                        value = ((Actor) this.resolve(argv[0])).getState();
                                        break dispatch;
                                    case 20569:
                                        ((Actor) this.resolve(argv[0])).setState(argv[1]);
                                        break;
                                    case 20576:
                                        value = ((Actor) this.resolve(argv[0])).body.getFrame();
                                        break dispatch;
                                    case 20577: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int action = argv[1];
                                        if (action < 0) {
                                            actor.body.setAction(actor.body.getDefaultAction());
                                            break;
                                        }
                                        actor.body.setAction(action);
                                        break;
                                    }
                                    case 20578:
                                        value = ((Actor) this.resolve(argv[0])).body.isLocked() ? 1 : 0;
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
                                        value = this.register(((Actor) this.resolve(argv[0])).tag);
                                        break dispatch;
                                    case 20582: {
                                        Actor actor;
                                        // Only the first call records a position; later calls keep
                                        // the one saved earlier.
                                        if ((actor = (Actor) this.resolve(argv[0])).savedPosition == null) {
                                            actor.savedPosition = new int[2];
                                            actor.savedPosition[0] = actor.body.getX();
                                            actor.savedPosition[1] = actor.body.getY();
                                        }
                                        break;
                                    }
                                    case 20583: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        // Flags form a set keyed by Integer, so presence is
                                        // tested, not a value.
                                        value = actor.flags.get(new Integer(flag)) != null ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 20584: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        Integer key = new Integer(flag);
                                        actor.flags.put(key, key);
                                        break;
                                    }
                                    case 20585: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int flag = argv[1];
                                        actor.flags.remove(new Integer(flag));
                                        break;
                                    }
                                    case 20592:
                                        ((Actor) this.resolve(argv[0])).flags.clear();
                                        break;
                                    case 20593:
                                        ((Actor) this.resolve(argv[0]))
                                                .startPatrol(argv[1] == 1, argv[2], argv[3], argv[4], (int[]) this.resolve(argv[5]));
                                        break;
                                    case 20594: {
                                        Actor actor;
                                        // With a pending path, the actor is placed at the path's
                                        // last point before the path is cleared. An empty path is
                                        // only cleared.
                                        if ((actor = (Actor) this.resolve(argv[0])).path.size() > 0) {
                                            int[] last = (int[]) actor.path.lastElement();
                                            actor.body.setPosition(last[0], last[1]);
                                        }
                                        actor.clearPath();
                                        break;
                                    }
                                    case 20595:
                                        value = ((Actor) this.resolve(argv[0])).body.getAction();
                                        break dispatch;
                                    case 20596: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int layer = argv[1];
                                        actor.body.setLayer(layer);
                                        break;
                                    }
                                    case 20597: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String bodyName = (String) this.resolve(argv[1]);
                                        actor.body.setName(bodyName);
                                        break;
                                    }
                                    case 20598: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String label = (String) this.resolve(argv[1]);
                                        int color = argv[2];
                                        actor.body.setLabel(label, color);
                                        break;
                                    }
                                    case 20599:
                                        ((Actor) this.resolve(argv[0])).body.stopSpeech();
                                        break;
                                    case 20600:
                                        value = ((Actor) this.resolve(argv[0])).dead ? 1 : 0;
                                        break dispatch;
                                    case 20601:
                                        ((Actor) this.resolve(argv[0])).setHostile(argv[1] == 1);
                                        break;
                                    case 20608:
                                        ((Actor) this.resolve(argv[0])).setInvincible(argv[1] == 1);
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
                                                .playSequence((String) this.resolve(argv[1]), argv[2], (int[]) this.resolve(argv[3]),
                                                argv[4], (int[]) this.resolve(argv[5]));
                                        break;
                                    case 20612: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        String motion = (String) this.resolve(argv[1]);
                                        actor.body.setMotion(motion);
                                        ActorEffects.apply(actor, motion, false);
                                        break;
                                    }
                                    case 20613: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        int[] pattern = (int[]) this.resolve(argv[1]);
                                        actor.pattern = new int[pattern.length];
                                        // The pattern is copied, so later script writes to the
                                        // source array do not change the actor.
                                        System.arraycopy(pattern, 0, actor.pattern, 0, pattern.length);
                                        break;
                                    }
                                    case 20614: {
                                        Actor actor = (Actor) this.resolve(argv[0]);
                                        boolean marked = argv[1] == 1;
                                        // A locked actor ignores changes to marked.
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
                                        GameWorld.player.halt();
                                        break;
                                    case 20738:
                                        GameWorld.player.setRunning(argv[0] == 1);
                                        break;
                                    case 20739:
                                        value = GameWorld.player.getGold();
                                        break dispatch;
                                    case 20740:
                                        value = GameWorld.player.getExp();
                                        break dispatch;
                                    case 20741:
                                        value = this.register(GameWorld.player.getName());
                                        break dispatch;
                                    case 20742:
                                        value = this.register(GameWorld.player.getTeam());
                                        break dispatch;
                                    case 20743:
                                        value = GameWorld.player.getLevel();
                                        break dispatch;
                                    case 20744:
                                        GameWorld.player.setControllable(argv[0] == 1);
                                        break;
                                    case 20745:
                                        value = GameWorld.player.isControllable() ? 1 : 0;
                                        break dispatch;
                                    case 20746:
                                        // Yields -1 when there is no mount, otherwise its kind.
                                        value = GameWorld.player.mount == null ? -1 : (int) GameWorld.player.mount.kind;
                                        break dispatch;
                                    case 20747:
                                        value = GameWorld.player.riding ? 1 : 0;
                                        break dispatch;
                                    case 20748:
                                        // Yields -1 with no mount; otherwise 1 when the mount is
                                        // ready and 0 when not.
                                        value = GameWorld.player.mount == null ? -1 : GameWorld.player.mount.ready ? 1 : 0;
                                        break dispatch;
                                    case 20752:
                                        GameWorld.player.setAutoBattle(argv[0] == 1);
                                        // falls through
                                    case 20753:
                                        // 20752 also reaches this case, so it returns the state
                                        // just set.
                                        value = GameWorld.player.isAutoBattle() ? 1 : 0;
                                        break dispatch;
                                    case 20754:
                                        GameWorld.player.setFollow(argv[0] == 1);
                                        break;
                                    case 20755:
                                        GameWorld.player.setHidden(argv[0] == 1);
                                        break;
                                    case 20756:
                                        GameWorld.player.resetState();
                                        break;
                                    case 20757:
                                        GameWorld.player.setSkill(argv[0]);
                                        break;
                                    case 20758:
                                        Player.setup(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                argv[9]);
                                        break;
                                    case 20759:
                                        GameWorld.player.addGold(argv[0]);
                                        break;
                                    case 20760:
                                        GameWorld.player.addExp(argv[0]);
                                        break;
                                    case 20993:
                                        value = this.register(((Creature) this.resolve(argv[0])).resourceName);
                                        break dispatch;
                                    case 20994: {
                                        Creature creature = (Creature) this.resolve(argv[0]);
                                        int resourceId = argv[1];
                                        // The id becomes a file name, so 7 gives "7.ctn". Event
                                        // 10010 is sent after the name changes.
                                        creature.resourceName = new StringBuffer().append(String.valueOf(resourceId)).append(".ctn")
                                                .toString();
                                        creature.sendEvent(10010, null);
                                        break;
                                    }
                                    case 20995: {
                                        Creature creature = (Creature) this.resolve(argv[0]);
                                        int frameIndex = argv[1];
                                        creature.frameIndex = frameIndex;
                                        break;
                                    }
                                    case 20996:
                                        value = ((Creature) this.resolve(argv[0])).frameIndex;
                                        break dispatch;
                                    case 20997:
                                        value = ((Creature) this.resolve(argv[0])).isLoaded() ? 1 : 0;
                                        break dispatch;
                                    case 20998: {
                                        Creature creature;
                                        // Yields 0 when no resource name is set; otherwise the
                                        // frame count of the clip found under that name.
                                        value = (creature = (Creature) this.resolve(argv[0])).resourceName != null
                                                ? creature.body.findClip(creature.resourceName).frameCount() : 0;
                                        break dispatch;
                                    }
                                    case 20999: {
                                        Creature creature = (Creature) this.resolve(argv[0]);
                                        boolean looping = argv[1] == 1;
                                        creature.looping = looping;
                                        break;
                                    }
                                    case 21249:
                                        ((ListMenu) this.resolve(argv[0])).reset();
                                        break;
                                    case 21250:
                                        ((ListMenu) this.resolve(argv[0])).setSize(argv[1], argv[2]);
                                        break;
                                    case 21251:
                                        ((ListMenu) this.resolve(argv[0])).setBounds(argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 21252:
                                        ((ListMenu) this.resolve(argv[0])).setVisible(argv[1] == 1);
                                        break;
                                    case 21253:
                                        ((ListMenu) this.resolve(argv[0])).select(argv[1]);
                                        break;
                                    case 21254:
                                        ((ListMenu) this.resolve(argv[0])).setEnabled(argv[1] == 1);
                                        break;
                                    case 21255:
                                        value = ((ListMenu) this.resolve(argv[0])).getSelected();
                                        break dispatch;
                                    case 21256:
                                        value = this.register(((ListMenu) this.resolve(argv[0])).getSelectedItem());
                                        break dispatch;
                                    case 21505: {
                                        Popup popup = (Popup) this.resolve(argv[0]);
                                        boolean visible = argv[1] == 1;
                                        popup.visible = visible;
                                        // Hiding a popup that is currently shown also takes it off
                                        // screen through GameWorld.
                                        if (!popup.visible && popup.shown) {
                                            GameWorld.showPopup(popup, false);
                                        }
                                        break;
                                    }
                                    case 21506:
                                        value = ((Popup) this.resolve(argv[0])).visible ? 1 : 0;
                                        break dispatch;
                                    case 21507:
                                        value = ((Popup) this.resolve(argv[0])).closed ? 1 : 0;
                                        break dispatch;
                                    case 21761:
                                        value = this.register(GameWorld.spawn(argv[0], argv[1], argv[2]));
                                        break dispatch;
                                    case 21762:
                                        GameWorld.runQuest((Quest) this.resolve(argv[0]), (int[]) this.resolve(argv[1]));
                                        break;
                                    case 21763:
                                        value = this.register(GameWorld.attach((Actor) this.resolve(argv[0]), argv[1]));
                                        break dispatch;
                                    case 21766:
                                        GameWorld.openPanel((Panel) this.resolve(argv[0]));
                                        break;
                                    case 21767:
                                        GameWorld.setLocked(argv[0] == 1);
                                        break;
                                    case 21768:
                                        value = this.register(GameWorld.getSelection());
                                        break dispatch;
                                    case 21769:
                                        value = GameWorld.actorCount();
                                        break dispatch;
                                    case 21776:
                                        GameWorld.moveCamera(argv[0], argv[1], argv[2], argv[3]);
                                        break;
                                    case 21777:
                                        GameWorld.centerOn(argv[0], argv[1]);
                                        break;
                                    case 21778:
                                        GameWorld.resetCamera();
                                        break;
                                    case 21779:
                                        value = GameWorld.isScrolling() ? 1 : 0;
                                        break dispatch;
                                    case 21780:
                                        value = this.register(GameWorld.getTarget());
                                        break dispatch;
                                    case 21781:
                                        value = GameWorld.targetId();
                                        break dispatch;
                                    case 21782:
                                        GameWorld.addActor((Actor) this.resolve(argv[0]));
                                        break;
                                    case 21783:
                                        GameWorld.removeActor((Actor) this.resolve(argv[0]));
                                        break;
                                    case 21784:
                                        value = this.register(GameWorld.actorList());
                                        break dispatch;
                                    case 21785:
                                        value = GameWorld.mapWidth();
                                        break dispatch;
                                    case 21792:
                                        value = GameWorld.mapHeight();
                                        break dispatch;
                                    case 21793:
                                        value = GameWorld.distance((Actor) this.resolve(argv[0]), (Actor) this.resolve(argv[1]));
                                        break dispatch;
                                    case 21794:
                                        GameWorld.setFlag(argv[1], argv[2] == 1);
                                        break;
                                    case 21795:
                                        GameWorld.setPaused(argv[0] == 1);
                                        break;
                                    case 21796:
                                        GameWorld.setHidden(argv[0] == 1);
                                        break;
                                    case 21797:
                                        value = this.register(GameWorld.getLayers());
                                        break dispatch;
                                    case 21798:
                                        value = GameWorld.isBlocked(argv[0]) ? 1 : 0;
                                        break dispatch;
                                    case 21799:
                                        value = GameWorld.loadTiles(argv[0], argv[1], argv[2], argv[3], (byte[]) this.resolve(argv[4]));
                                        break dispatch;
                                    case 21800:
                                        GameWorld.setTile(argv[0], argv[1], argv[2], argv[3]);
                                        break;
                                    case 21801:
                                        GameWorld.setCell(argv[0], argv[1], argv[2]);
                                        break;
                                    case 21808:
                                        value = GameWorld.loadLayer(argv[0], (byte[]) this.resolve(argv[1]));
                                        break dispatch;
                                    case 21809:
                                        GameWorld.putCell(argv[0], argv[1], argv[2]);
                                        break;
                                    case 21810:
                                        value = this.register(GameWorld.lookup(argv[0], (String) this.resolve(argv[1])));
                                        break dispatch;
                                    case 21811:
                                        GameWorld.setCellValue(argv[0], argv[1]);
                                        break;
                                    case 21812:
                                        value = GameWorld.cellValue(argv[0]);
                                        break dispatch;
                                    case 21813:
                                        GameWorld.refresh();
                                        break;
                                    case 21814:
                                        value = this.register(GameWorld.createItem(argv[0], this.resolve(argv[1]), (String) this.resolve(argv[2]),
                                                (String) this.resolve(argv[3])));
                                        break dispatch;
                                    case 21815:
                                        value = this.register(GameWorld.createItemList(argv[0], this.resolve(argv[1]),
                                                (String[]) this.resolve(argv[2]), (String) this.resolve(argv[3])));
                                        break dispatch;
                                    case 21816:
                                        value = this.register(GameWorld.findPath(argv[0], argv[1], argv[2], argv[3], argv[4]));
                                        break dispatch;
                                    case 21817:
                                        DataBundle.targetMode = argv[0];
                                        break;
                                    case 21824:
                                        value = GameWorld.isBusy() ? 1 : 0;
                                        break dispatch;
                                    case 21825:
                                        GameWorld.setBusy(argv[0] == 1);
                                        break;
                                    case 21826:
                                        GameWorld.setMode(argv[0]);
                                        break;
                                    case 21827:
                                        GameWorld.setLevel(argv[0]);
                                        break;
                                    case 21828:
                                        GameUtil.recordPosition(GameWorld.player.body.getDefaultAction(), GameWorld.player.body.getX(),
                                                GameWorld.player.body.getY(), GameWorld.player.mapId);
                                        break;
                                    case 21829:
                                        DataBundle.markerX = argv[0];
                                        DataBundle.markerY = argv[1];
                                        break;
                                    case 21830:
                                        if (GameWorld.map != null) {
                                            GameWorld.map.resume();
                                        }
                                        break;
                                    case 21831:
                                        if (GameWorld.map != null) {
                                            GameWorld.map.pause();
                                        }
                                        break;
                                    case 21832:
                                        DataBundle.autoMode = argv[0] == 1;
                                        break;
                                    case 22017:
                                        GameWorld.effects.remove(argv[0]);
                                        break;
                                    case 22018:
                                        value = GameWorld.effects.addSprite((Sprite) this.resolve(argv[0]));
                                        break dispatch;
                                    case 22019:
                                        GameWorld.effects.pause(argv[0]);
                                        break;
                                    case 22020:
                                        value = GameWorld.effects.create(argv[0], argv[1]);
                                        break dispatch;
                                    case 22021:
                                        value = GameWorld.effects.addRect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22022:
                                        value = GameWorld.effects.addRoundRect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22023:
                                        GameWorld.effects.setColor(argv[0], argv[1], argv[2], argv[3], argv[4]);
                                        break;
                                    case 22024:
                                        value = GameWorld.effects.addLine(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22025:
                                        value = GameWorld.effects.addArc(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22032:
                                        value = GameWorld.effects.addFill(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22033:
                                        value = GameWorld.effects.addFrame(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22034:
                                        GameWorld.effects.moveTo(argv[0], argv[1], argv[2]);
                                        break;
                                    case 22035:
                                        GameWorld.effects.resume(argv[0]);
                                        break;
                                    case 22036:
                                        GameWorld.effects.clear();
                                        break;
                                    case 22037:
                                        value = GameWorld.effects.addGradient(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22038:
                                        GameWorld.effects.setLayer(argv[0], argv[1]);
                                        break;
                                    case 22039:
                                        value = GameWorld.effects.addImageRegion(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22040:
                                        value = GameWorld.effects.addPolygon(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                (int[]) this.resolve(argv[7]));
                                        break dispatch;
                                    case 22041:
                                        value = GameWorld.effects.addShadowRect(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22048:
                                        GameWorld.effects.hide(argv[0]);
                                        break;
                                    case 22049:
                                        value = GameWorld.effects.addClippedImage(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22050:
                                        GameWorld.effects.moveBy(argv[0], argv[1], argv[2]);
                                        break;
                                    case 22051:
                                        value = GameWorld.effects.addBorder(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                argv[7]);
                                        break dispatch;
                                    case 22052:
                                        GameWorld.effects.setText(argv[0], argv[1], argv[2], (String) this.resolve(argv[3]), argv[4]);
                                        break;
                                    case 22053:
                                        GameWorld.effects.setBounds(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break;
                                    case 22054:
                                        value = GameWorld.effects.addEllipse(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22056:
                                        value = GameWorld.effects.addTriangle(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22064:
                                        GameWorld.effects.addText(argv[0], (String) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    case 22065:
                                        GameWorld.effects.addOutlinedText(argv[0], (String) this.resolve(argv[1]), argv[2], argv[3]);
                                        break;
                                    case 22066:
                                        GameWorld.effects.setClip(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break;
                                    case 22067:
                                        value = GameWorld.effects.addStyledText((String) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22068:
                                        GameWorld.effects.show(argv[0]);
                                        break;
                                    case 22069:
                                        value = GameWorld.effects.addFlash(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5]);
                                        break dispatch;
                                    case 22070:
                                        value = GameWorld.effects.count();
                                        break dispatch;
                                    case 22071:
                                        // Arguments 1, 3 and 4 are narrowed to bytes and 5 to 8 to
                                        // shorts, so out-of-range values wrap.
                                        GameWorld.effects.configure(argv[0], (byte) argv[1], argv[2], (byte) argv[3], (byte) argv[4],
                                                (short) argv[5], (short) argv[6], (short) argv[7], (short) argv[8],
                                                argv[9], argv[10], this.resolve(argv[11]), this.resolve(argv[12]), argv[13], argv[14]);
                                        break;
                                    case 22072:
                                        value = GameWorld.effects.addKeyframes(argv[0], (short) argv[1], (short) argv[2],
                                                (int[]) this.resolve(argv[3]),
                                                (Object[]) this.resolve(argv[4]));
                                        break dispatch;
                                    case 22073:
                                        GameWorld.effects.setKeyframes(argv[0], argv[1], (short) argv[2], (short) argv[3],
                                                (int[]) this.resolve(argv[4]),
                                                (Object[]) this.resolve(argv[5]));
                                        break;
                                    case 22074:
                                        GameWorld.effects.setSpeed(argv[0], argv[1]);
                                        break;
                                    case 22075:
                                        GameWorld.effects.setOffset(argv[0], (short) argv[1], (short) argv[2]);
                                        break;
                                    case 22076:
                                        Grid.fill((int[]) this.resolve(argv[0]), argv[1]);
                                        break;
                                    case 22077:
                                        ScriptHost.open((String) this.resolve(argv[0]));
                                        break;
                                    case 22078:
                                        GameWorld.effects.start(argv[0]);
                                        break;
                                    case 22079:
                                        GameWorld.effects.stop(argv[0]);
                                        break;
                                    case 22080: {
                                        // Component handles are looked up through resolveComponent
                                        // rather than resolve.
                                        Button button = (Button) this.resolveComponent(argv[0]);
                                        boolean pressed = argv[1] == 1;
                                        button.pressed = pressed;
                                        break;
                                    }
                                    case 22081:
                                        value = GameWorld.effects.addShake(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 22082:
                                        value = this.register(GameWorld.effects.get(argv[0]));
                                        break dispatch;
                                    case 22083:
                                        value = Grid.contains(argv[0], argv[1], (int[]) this.resolve(argv[2])) ? 1 : 0;
                                        break dispatch;
                                    case 22084:
                                        // Does nothing when no effects layer exists.
                                        if (GameWorld.effects != null) {
                                            GameWorld.effects.animate(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5] == 1, argv[6],
                                                    argv[7]);
                                        }
                                        break;
                                    case 22085:
                                        if (GameWorld.effects != null) {
                                            GameWorld.effects.finish(argv[0]);
                                        }
                                        break;
                                    case 22086:
                                        GameWorld.effects.setVisible(argv[0], argv[1] == 1);
                                        break;
                                    case 22087:
                                        GameWorld.effects.reset();
                                        break;
                                    case 22088:
                                        value = GameWorld.cameraX;
                                        break dispatch;
                                    case 22089:
                                        value = GameWorld.cameraY;
                                        break dispatch;
                                    case 22096:
                                        // Yields -1 when no map is loaded.
                                        value = GameWorld.map != null ? GameWorld.map.size.width : -1;
                                        break dispatch;
                                    case 22097:
                                        value = GameWorld.map != null ? GameWorld.map.size.height : -1;
                                        break dispatch;
                                    case 22272:
                                        value = this.register(GameUtil.joinStrings((Vector) this.resolve(argv[0])));
                                        break dispatch;
                                    case 22295: {
                                        ListBox list;
                                        ListEntry entry;
                                        // Yields 0 when the component is missing or nothing is
                                        // selected; otherwise a handle to the entry's text.
                                        value = (list = (ListBox) this.resolveComponent(argv[0])) != null
                                                ? (entry = list.getSelectedEntry()) != null ? this.register(entry.text) : 0 : 0;
                                        break dispatch;
                                    }
                                    case 22296: {
                                        Component component;
                                        value = (component = this.resolveComponent(argv[0])) != null && component instanceof ListBox ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 22297: {
                                        Component component;
                                        value = (component = this.resolveComponent(argv[0])) != null && component instanceof TextInput ? 1 : 0;
                                        break dispatch;
                                    }
                                    case 22298: {
                                        Component component;
                                        if ((component = this.resolveComponent(argv[0])) != null) {
                                            // The current value is committed before its handle is
                                            // returned.
                                            component.commit(component.value);
                                            value = this.register(component.value);
                                            break dispatch;
                                        }
                                        value = 0;
                                        break dispatch;
                                    }
                                    case 22299:
                                        // The argument is widened to long for nextRandom and the
                                        // result narrowed back, so only its low 32 bits are
                                        // returned.
                                        value = (int) GameUtil.nextRandom((long) argv[0]);
                                        break dispatch;
                                    case 22300:
                                        // Math.abs(Integer.MIN_VALUE) stays negative.
                                        value = Math.abs(argv[0]);
                                        break dispatch;
                                    case 22301:
                                        ((Graphics) this.resolve(argv[0]))
                                                .fillTriangle(argv[1], argv[2], argv[3], argv[4], argv[5], argv[6]);
                                        // falls through
                                    case 22302: {
                                        // 22301 also reaches this case after drawing its triangle,
                                        // so it returns the clip as well.
                                        Graphics graphics;
                                        if ((graphics = (Graphics) this.resolve(argv[0])) != null) {
                                            // The clip rectangle is x, y, width, height. The case
                                            // yields 0 when the graphics handle resolves to null.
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
                                        ((ListBox) this.resolveComponent(argv[0])).multiSelect = argv[1] == 1;
                                        break;
                                    case 22304:
                                        GameUtil.drawSpriteList((Sprite) this.resolve(argv[0]), (Vector) this.resolve(argv[1]),
                                                (Vector) this.resolve(argv[2]), argv[3], argv[4], (Graphics) this.resolve(argv[5]));
                                        break;
                                    case 22305:
                                        GameUtil.drawSpriteListClipped((Sprite) this.resolve(argv[0]), (Vector) this.resolve(argv[1]),
                                                (Vector) this.resolve(argv[2]), argv[3], argv[4], argv[5], argv[6], argv[7], argv[8],
                                                (Graphics) this.resolve(argv[9]));
                                        break;
                                    case 22307:
                                        value = this.register(DataBundle.clientData.get((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 22352:
                                        value = ((Font) this.resolve(argv[0])).getHeight();
                                        break dispatch;
                                    case 22353:
                                        value = ((Font) this.resolve(argv[1])).stringWidth((String) this.resolve(argv[0]));
                                        break dispatch;
                                    // Same as 8265, but with a caller-supplied font used for both
                                    // wrapping and line spacing.
                                    case 22354: {
                                        String[] lines = GameUtil.splitLines((String) this.resolve(argv[1]), argv[3],
                                                (Font) this.resolve(argv[5]));
                                        for (int i = 0; i < lines.length; i++) {
                                            ((Graphics) this.resolve(argv[0]))
                                                    .drawString(lines[i], argv[2],
                                                    argv[3] + ((Font) this.resolve(argv[5])).getHeight() * i, 20);
                                        }
                                        break;
                                    }
                                    case 22355:
                                        value = this.register(GameUtil.fitText((String) this.resolve(argv[0]), argv[1], (Font) this.resolve(argv[2])));
                                        break dispatch;
                                    case 22356:
                                        ((Graphics) this.resolve(argv[0])).setFont((Font) this.resolve(argv[1]));
                                        break;
                                    case 22357:
                                        // The arguments follow Font.getFont(face, style, size).
                                        value = this.register(Font.getFont(argv[0], argv[1], argv[2]));
                                        break dispatch;
                                    case 22358:
                                        ((Graphics) this.resolve(argv[0])).setFont(RequestTask.font);
                                        break;
                                    case 22359:
                                        this.resolveComponent(argv[0]).setFont((Font) this.resolve(argv[1]));
                                        break;
                                    case 22360:
                                        value = this.register(this.resolveComponent(argv[0]).getFont());
                                        break dispatch;
                                    case 22361:
                                        value = this.register(((Graphics) this.resolve(argv[1])).getFont());
                                        break dispatch;
                                    case 22362:
                                        value = GameWorld.effects.addTextBox((String) this.resolve(argv[0]), argv[1], argv[2], argv[3], argv[4],
                                                argv[5], argv[6], argv[7], argv[8], argv[9]);
                                        break dispatch;
                                    case 22372: {
                                        Actor actor;
                                        if ((actor = GameWorld.findActorByType((byte) 3, argv[0])) != null) {
                                            String text = (String) this.resolve(argv[1]);
                                            int color = argv[2];
                                            // A color of -1 clears the caption. Any other value
                                            // sets text and color together.
                                            if (color == -1) {
                                                actor.caption = null;
                                                break;
                                            }
                                            actor.caption = new Object[2];
                                            actor.caption[0] = text;
                                            actor.caption[1] = new Integer(color);
                                        }
                                        break;
                                    }
                                    case 22386:
                                        GameWorld.effects.setTextStyle(argv[0], argv[1], argv[2], (String) this.resolve(argv[3]), argv[4], argv[5],
                                                argv[6], argv[7]);
                                        break;
                                    case 22388:
                                        value = this.register(GameUtil.systemInfo());
                                        break dispatch;
                                    case 22404: {
                                        Form form;
                                        (form = (Form) this.resolve(argv[0])).append((String) this.resolve(argv[1]));
                                        break;
                                    }
                                    case 22405: {
                                        Form form;
                                        Item item;
                                        // A StringItem gets its text, a TextField its string, and
                                        // any other item its label.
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
                                    case 22406: {
                                        Form form;
                                        (form = (Form) this.resolve(argv[0])).delete(argv[1]);
                                        break;
                                    }
                                    case 22407: {
                                        Form form;
                                        // The item is fetched before deletion, so the insert index
                                        // counts positions after the removal.
                                        Item item = (form = (Form) this.resolve(argv[0])).get(argv[1]);
                                        form.delete(argv[1]);
                                        form.insert(argv[2], item);
                                        break;
                                    }
                                    case 24677: {
                                        Creature creature;
                                        (creature = Creature.create((byte) argv[0], argv[1], argv[2], argv[3]))
                                                .setName((String) this.resolve(argv[4]));
                                        // Events 10005 and 10010 carry the new id and are sent
                                        // before the body is made visible.
                                        creature.sendEvent(10005, new Integer(creature.id));
                                        creature.sendEvent(10010, new Integer(creature.id));
                                        creature.body.setVisible(true);
                                        value = this.register(creature);
                                        break dispatch;
                                    }
                                    case 24678: {
                                        Actor actor;
                                        (actor = (Actor) this.resolve(argv[0])).body.setLabelColor((String) this.resolve(argv[1]), argv[2]);
                                        break;
                                    }
                                    case 24679:
                                        if (GameWorld.player != null) {
                                            GameWorld.player.refresh();
                                        }
                                        break;
                                    case 24691:
                                        value = this.register("");
                                        break dispatch;
                                    case 24692:
                                        value = GameWorld.map.addObject((SpriteSet) this.resolve(argv[0]), (Sprite) this.resolve(argv[1]), argv[2], argv[3],
                                                argv[4], argv[5], argv[6]);
                                        break dispatch;
                                    case 24693:
                                        Clock.start(argv[0]);
                                        break;
                                    case 24694:
                                        Clock.stop();
                                        break;
                                    case 24704: {
                                        Actor target = null;
                                        if (GameWorld.player != null) {
                                            target = GameWorld.player.getTarget();
                                        }
                                        value = this.register(target);
                                        break dispatch;
                                    }
                                    case 24705:
                                        DataBundle.optionValue = argv[0];
                                        break;
                                    case 24876:
                                        value = GameWorld.effects.addBlend(argv[0], argv[1], argv[2], argv[3], argv[4], argv[5], argv[6],
                                                (byte) argv[7]);
                                        break dispatch;
                                    case 24877: {
                                        ListMenu menu;
                                        if ((menu = (ListMenu) this.resolve(argv[0])) != null) {
                                            menu.paint((Graphics) this.resolve(argv[1]), argv[2], argv[3]);
                                        }
                                        break;
                                    }
                                    case 24878:
                                        value = GameWorld.effects.state(argv[0]);
                                        break dispatch;
                                    case 24879:
                                        value = this.register(GameUtil.encodeText((String) this.resolve(argv[0])));
                                        break dispatch;
                                    case 24888:
                                        value = this.register(GameUtil.transformImage((Image) this.resolve(argv[0]), argv[1]));
                                        break dispatch;
                                    case 24889:
                                        value = DataBundle.clientData.version;
                                        break dispatch;
                                    case 28672:
                                        value = 31;
                                        break dispatch;
                                    default:
                                        break;
                                }
                                // Cases that end with a plain break, and unknown ids, reach this
                                // line and return 0. break dispatch skips it.
                                value = 0;
                            }
                        }
                        result = value;
                    } catch (Throwable t) {
                        result = 0;
                    }
                    // Opcode 70 stores the result into a local at base plus a 4-byte offset and
                    // leaves the stack alone, while 39 pushes it. With the flag clear, the result
                    // is dropped.
                    if (keepResult) {
                        if (opcode == 70) {
                            this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 5)] = result;
                            // This break leaves the opcode switch, so the per-opcode advance still
                            // runs after the store.
                            break;
                        }
                        this.localVars[this.counter + 1] = result;
                        this.counter++;
                    }
                    break;
                }
                case 40:
                    // Element read with a constant index byte. The handle on top is replaced by
                    // the element.
                    this.localVars[this.counter] = this.readElement(this.localVars[this.counter], bytecode[this.entryOffset + 1]);
                    break;
                case 41:
                    // The handle is on top and the value to store just below it.
                    this.writeElement(this.localVars[this.counter], bytecode[this.entryOffset + 1], this.localVars[this.counter - 1]);
                    break;
                case 42: {
                    // Reads an int array at a constant index. The byte is sign-extended, so usable
                    // indices stop at 127.
                    int[] array = (int[]) this.resolve(this.localVars[this.counter]);
                    this.localVars[this.counter] = array[bytecode[this.entryOffset + 1]];
                    break;
                }
                // Stores the value below the handle into an int array at a constant index.
                case 43:
                    ((int[]) this.resolve(this.localVars[this.counter]))[bytecode[this.entryOffset + 1] & 0x3fffffff] = this.localVars[this.counter - 1];
                    break;
                case 44: {
                    // table switch: default offset, low, high, then one 16-bit offset per key
                    int low = GameUtil.readInt(bytecode, this.entryOffset + 3);
                    int high = GameUtil.readInt(bytecode, this.entryOffset + 7);
                    int key = this.localVars[this.counter];
                    // This is the instruction size. For example, low 3 and high 5 give 11 + 2 * 3
                    // = 17 bytes.
                    int length = 11 + 2 * (high - low + 1);
                    if (key >= low && key <= high) {
                        int jump;
                        // The entry for key k sits at 11 + 2 * (k - low), since - binds tighter
                        // than <<. Key 4 with low 3 reads the entry at 13. An entry of 65535 marks
                        // a hole and falls back to the default offset.
                        if ((jump = GameUtil.readShort(bytecode, this.entryOffset + 11 + (key - low << 1)) & 0xffff) == 65535) {
                            this.entryOffset += GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff;
                        } else {
                            this.entryOffset += jump;
                        }
                    } else {
                        this.entryOffset += GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff;
                    }
                    // The chosen offset is added to the instruction start and then the instruction
                    // size is added, so offsets count from the end of the table. The per-opcode
                    // advance after the switch is added as well.
                    this.entryOffset += length;
                    break;
                }
                case 45: {
                    // lookup switch: default offset, entry count, key size, then the entries
                    short count = GameUtil.readShort(bytecode, this.entryOffset + 3);
                    byte keySize = bytecode[this.entryOffset + 5];
                    int key = this.localVars[this.counter];
                    // Example: count 3 and keySize 1 give 6 + 3 * 3 = 15 bytes.
                    int length = 6 + count * (keySize + 2);
                    int jump;
                    // A negative result means no key matched, so the default offset is taken. Both
                    // paths then skip the whole table.
                    if ((jump = this.readElementOffset(bytecode, this.entryOffset + 6, count, keySize, key)) >= 0) {
                        this.entryOffset += jump;
                    } else {
                        this.entryOffset += GameUtil.readShort(bytecode, this.entryOffset + 1) & 0xffff;
                    }
                    this.entryOffset += length;
                    break;
                }
                case 49:
                    this.localVars[this.counter] = this.getValue(this.localVars[this.counter]);
                    break;
                case 50:
                    this.setValue(this.localVars[this.counter], this.localVars[this.counter - 1]);
                    break;
                case 51:
                    // Immediate pushes in 4-, 2- and 1-byte widths. The short and byte forms are
                    // sign-extended.
                    this.localVars[this.counter + 1] = GameUtil.readInt(bytecode, this.entryOffset + 1);
                    break;
                case 52:
                    this.localVars[this.counter + 1] = GameUtil.readShort(bytecode, this.entryOffset + 1);
                    break;
                case 53:
                    this.localVars[this.counter + 1] = bytecode[this.entryOffset + 1];
                    break;
                case 54:
                    // The index is on top and the handle below it. The element replaces the
                    // handle, and deltaTable drops the index.
                    this.localVars[this.counter - 1] = this.readElement(this.localVars[this.counter - 1], this.localVars[this.counter]);
                    break;
                case 55:
                    // The index is on top, the handle below it and the value below that.
                    this.writeElement(this.localVars[this.counter - 1], this.localVars[this.counter], this.localVars[this.counter - 2]);
                    break;
                case 56: {
                    // new array; the handle keeps the element type in its top bits
                    int[] stack = this.localVars;
                    int top = this.counter;
                    byte type = bytecode[this.entryOffset + 1];
                    // The length is the top value. A negative length makes the allocation throw
                    // before a slot is filled.
                    int length = this.localVars[this.counter];
                    int slot = this.allocSlot();
                    switch (type) {
                        case 0:
                            this.arrays[slot] = new boolean[length];
                            break;
                        case 1:
                            this.arrays[slot] = new byte[length];
                            break;
                        case 2:
                            this.arrays[slot] = new short[length];
                            break;
                        case 3:
                            this.arrays[slot] = new int[length];
                            break;
                        case 11:
                            // Type 11 makes a String array. Every type not listed here gets an
                            // Object array.
                            this.arrays[slot] = new String[length];
                            break;
                        default:
                            this.arrays[slot] = new Object[length];
                            break;
                    }
                    // The handle is slot | ((type + 16) << 26), since + binds tighter than << and
                    // << tighter than |. Example: slot 5 and type 3 give 19 << 26 = 0x4C000000, so
                    // the handle is 0x4C000005. The slot must stay below 1 << 26 to keep the type
                    // bits intact.
                    stack[top] = slot | type + 16 << 26;
                    break;
                }
                case 57:
                    // Releases the slot named by the top handle, so allocSlot can hand it out
                    // again.
                    this.freeSlot(this.localVars[this.counter]);
                    break;
                case 58:
                    // This allocates an int array of the given short size and pushes the handle
                    // returned by register, unlike 56, which uses allocSlot.
                    this.localVars[this.counter + 1] = this.register(new int[GameUtil.readShort(bytecode, this.entryOffset + 1)]);
                    break;
                case 59: {
                    int[] array = (int[]) this.resolve(this.localVars[this.counter - 1]);
                    // Only the low 30 bits of the index are used. The index is on top and the
                    // array handle below it.
                    this.localVars[this.counter - 1] = array[this.localVars[this.counter] & 0x3fffffff];
                    break;
                }
                // Same order as 55: index on top, handle below it, value below that.
                case 60:
                    ((int[]) this.resolve(this.localVars[this.counter - 1]))[this.localVars[this.counter] & 0x3fffffff] = this.localVars[this.counter
                            - 2];
                    break;
                case 61:
                    // Global load by 4-byte index. Opcodes 12 to 14, 61 and 62 are the only global
                    // accesses here.
                    this.localVars[this.counter + 1] = this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    break;
                case 62:
                    // The store reads the top without removing it here; any pop is left to the
                    // per-opcode advance.
                    this.heap[GameUtil.readInt(bytecode, this.entryOffset + 1)] = this.localVars[this.counter];
                    // Only quest-owned channels mirror globals, so their globals table stays equal
                    // to heap after every store.
                    if (this.ownerKind == 2) {
                        GameUtil.storeGlobal(((Quest) this.host).globals, GameUtil.readInt(bytecode, this.entryOffset + 1), this.localVars[this.counter]);
                    }
                    break;
                case 63: {
                    // function reference; a module number local to the current module is mapped to the global one
                    short ref = GameUtil.readShort(bytecode, this.entryOffset + 1);
                    // In module 0 the reference is kept as written. In any other module its module
                    // bits are translated to the global index, so opcode 46 can use them without
                    // remapping again.
                    if (this.currentMethod != 0) {
                        int moduleIndex = (ref & 0xf000) >> 12;
                        CommandChannel module = this.modules[this.currentMethod].modules[moduleIndex];
                        for (int m = 0; m < this.modules.length; m++) {
                            if (module == this.modules[m]) {
                                moduleIndex = m;
                                break;
                            }
                        }
                        // This rebuilds the reference with the global module index in the top four
                        // bits and keeps the function index in the low twelve.
                        ref = (short) (ref & 0xfff | moduleIndex << 12);
                    }
                    // The short is widened to int, so references with the top bit set become
                    // negative. Opcode 46 undoes this with & 0xffff.
                    this.localVars[this.counter + 1] = ref;
                    break;
                }
                case 65:
                    // Fused pushes: 65 and 66 push three or two locals. Each local operand is a
                    // 4-byte offset from base.
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    this.localVars[this.counter + 2] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 5)];
                    this.localVars[this.counter + 3] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 9)];
                    break;
                case 66:
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    this.localVars[this.counter + 2] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 5)];
                    break;
                case 67:
                    this.localVars[this.counter + 1] = bytecode[this.entryOffset + 1];
                    this.localVars[this.counter + 2] = bytecode[this.entryOffset + 2];
                    break;
                case 68:
                    this.localVars[this.counter + 1] = bytecode[this.entryOffset + 1];
                    // The immediate comes first, so the local offset starts at byte 2 rather than
                    // 1.
                    this.localVars[this.counter + 2] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 2)];
                    break;
                case 69:
                    this.localVars[this.counter + 1] = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    // The local comes first and the signed byte immediate follows at byte 5.
                    this.localVars[this.counter + 2] = bytecode[this.entryOffset + 5];
                    break;
                case 71: {
                    int[] array = (int[]) this.resolve(this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)]);
                    this.localVars[this.counter + 1] = array[bytecode[this.entryOffset + 5]];
                    break;
                }
                case 72: {
                    // Pushes an immediate byte, then an element of a local int array. The array's
                    // local offset starts at byte 2 and the constant index is at byte 6.
                    this.localVars[this.counter + 1] = bytecode[this.entryOffset + 1];
                    int[] array = (int[]) this.resolve(this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 2)]);
                    this.localVars[this.counter + 2] = array[bytecode[this.entryOffset + 6]];
                    break;
                }
                case 73: {
                    // The index is the top plus a local. The element replaces the handle below it,
                    // and deltaTable drops the index.
                    int index = this.localVars[this.counter] + this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    this.localVars[this.counter - 1] = this.readElement(this.localVars[this.counter - 1], index);
                    break;
                }
                case 74: {
                    // The index comes from a local. The element replaces the handle on top.
                    int index = this.localVars[this.base + GameUtil.readInt(bytecode, this.entryOffset + 1)];
                    this.localVars[this.counter] = this.readElement(this.localVars[this.counter], index);
                    break;
                }
                default:
                    break;
            }
            // Every opcode that ends with break gets both adjustments: deltaTable moves the stack
            // top and kindTable moves the offset. Jumps, calls and returns use continue instead,
            // because they set counter and entryOffset themselves.
            this.counter += deltaTable[opcode & 0xff];
            // For opcodes 44 and 45 this advance is added on top of the jump they already applied.
            this.entryOffset += kindTable[opcode & 0xff];
        }
    }
}
