/*
 * Assembles script images by hand for tests. gz writes a header, an optional atom table, the
 * function table, a callback table that maps names to function indexes and a dependency list, then
 * gzips the whole. Each opcode helper returns one instruction as hex, and tests concatenate these
 * into a function's code string. events() fills the six leading function slots, so named functions
 * start at index 6.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Builds gzipped ETF script images as CommandChannel.parse reads them, and a tiny hex assembler.
 * A function is {callback name or null, local count, hex code}; the function index is its place.
 */
final class Etf {
    static byte[] gz(int module, String[] atoms, String[][] fns, String... deps) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C01);
        out.writeShort(0);
        out.writeShort(module);
        out.writeInt(0);
        out.writeShort(8); // globals
        out.writeShort(256); // stack
        cstr(out, "");
        cstr(out, "");
        out.writeInt(0);
        // With no atoms the whole atom section, marker included, is left out; its size counts one
        // length byte plus two bytes per char, so Q1 takes 5.
        if (atoms.length > 0) {
            out.writeShort(0x5354);
            out.writeShort(atoms.length);
            out.writeShort(size(atoms, 1));
            for (String a : atoms) cstr(out, a);
        }
        out.writeShort(0x4354);
        out.writeShort(fns.length);
        // A function entry is 7 bytes (flag byte, 2-byte local count, 4-byte code length) plus its
        // code, so a bare RET makes 8; a callback entry is 3 + 2 * name length, 11 for Save, the
        // extra two being the function index.
        int total = 0, named = 0, cbBytes = 0;
        for (String[] f : fns) {
            total += 7 + f[2].length() / 2;
            if (f[0] != null) { named++; cbBytes += 3 + 2 * f[0].length(); }
        }
        out.writeInt(total);
        for (String[] f : fns) {
            byte[] code = hex(f[2]);
            out.writeByte(0);
            out.writeShort(Integer.parseInt(f[1]));
            out.writeInt(code.length);
            out.write(code);
        }
        out.writeShort(0x4342);
        out.writeShort(named);
        out.writeShort(cbBytes);
        // Only named functions get callback entries, and the index written is the function's
        // position in fns.
        for (int i = 0; i < fns.length; i++) if (fns[i][0] != null) { cstr(out, fns[i][0]); out.writeShort(i); }
        out.writeShort(0x4C42);
        out.writeShort(deps.length);
        out.writeShort(size(deps, 1));
        for (String d : deps) cstr(out, d);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(z);
        gz.write(bytes.toByteArray());
        gz.close();
        return z.toByteArray();
    }

    /** Puts the image in the download cache, where ScriptSession.loadScript and dependencies find it. */
    static void cache(String name, byte[] gz) {
        GameConfig.resources.cache.put(name + ".etf", gz, 0);
    }

    /** Loads it from there as a screen script (kind 1). */
    static CommandChannel load(String name, byte[] gz) {
        cache(name, gz);
        // A zero handle from loadScript becomes an AssertionError naming the script.
        if (ScriptSession.loadScript(name, (byte) 1) == 0) throw new AssertionError(name);
        return ScriptSession.findByName(name).getVm();
    }

    private static int size(String[] s, int extra) {
        int n = 0;
        for (String a : s) n += extra + 2 * a.length();
        return n;
    }

    private static void cstr(DataOutputStream out, String s) throws Exception {
        // The length byte keeps only the low 8 bits of the char count, and the chars go out as
        // UTF-16.
        out.writeByte(s.length());
        out.writeChars(s);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two hex digits per byte; an odd trailing digit is dropped by the halving.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String[] fn(String name, int locals, String code) { return new String[] { name, "" + locals, code }; }
    static final String RET = "25", RETV = "26", ADD = "01", MUL = "03";
    static String loc(int n) { return String.format("1B%08X", n); } // push local
    static String st(int n) { return String.format("1C%08X", n); } // store local, pop
    static String gget(int n) { return String.format("3D%08X", n); }
    static String gset(int n) { return String.format("3E%08X", n); } // store global, pop
    static String ginc(int n) { return String.format("0C%08X", n); }
    /**
     * Masked to one byte, so i8(-1) gives 35FF.
     */
    static String i8(int v) { return String.format("35%02X", v & 0xff); }
    static String i32(int v) { return String.format("33%08X", v); }
    /**
     * Sets the high bit and puts the module in the upper half, so atom(0, 1) pushes 0x80000001.
     */
    static String atom(int module, int i) { return i32(0x80000000 | module << 16 | i); }
    /**
     * Opcode, 2-byte native id, argument count, then 1 if the result is kept: nat(0xD1, 2, true)
     * gives 2700D10201.
     */
    static String nat(int id, int argc, boolean keep) { return String.format("27%04X%02X%02X", id, argc, keep ? 1 : 0); }
    /**
     * An argument-count byte, then the 2-byte index of the target function.
     */
    static String call(int argc, int target) { return String.format("24%02X%04X", argc, target); }
    static String ints(int n) { return String.format("3A%04X", n); } // push a new int[n]
    static String put(int i) { return String.format("2B%02X", i); } // int[] (top)[i] = value under it, pop both
    static String jmp(int op, int off) { return String.format("%02X%04X", op, off); } // 0x21 jmp, 0x22 if-true, 0x23 if-false
    /**
     * Byte length of a code string, for working out jump offsets.
     */
    static int len(String code) { return code.length() / 2; }
    /** Functions 0..5 (events) that only return. */
    static String[][] events(String[]... more) {
        // The extra functions follow the six event slots, from index 6.
        String[][] all = new String[6 + more.length][];
        for (int i = 0; i < 6; i++) all[i] = fn(null, 0, RET);
        System.arraycopy(more, 0, all, 6, more.length);
        return all;
    }
}
