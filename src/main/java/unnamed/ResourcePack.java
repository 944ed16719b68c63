/*
 * Parses a packed archive held in memory into parallel name and data arrays, with lookups by path.
 * The layout is a header string and int, a short entry count, every name, and then each entry as
 * an int length followed by that many bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourcePack {
    public String[] names;
    public byte[][] entries;
    protected Hashtable indexByName;

    public ResourcePack() {
        this.names = new String[0];
        this.entries = new byte[0][];
        this.indexByName = new Hashtable();
    }

    public ResourcePack(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The header string and int are read only to skip past them.
        GameUtil.readUtf(in);
        in.readInt();
        int count = in.readShort();
        this.names = new String[count];
        this.indexByName = new Hashtable();

        int n;
        for (n = 0; n < count; ++n) {
            this.names[n] = GameUtil.readUtf(in);
            // Keys get a leading slash, so the entry named a.png is found as /a.png.
            this.indexByName.put(new StringBuffer().append("/").append(this.names[n]).toString(), new Integer(n));
        }

        this.entries = new byte[count][];
        n = 0;

        while (n < count) {
            int length = in.readInt();
            byte[] buf = new byte[length];
            in.readFully(buf);
            this.entries[n] = buf;
            ++n;
        }
    }

    public final byte[] getEntry(String key) {
        Integer idx;
        if ((idx = (Integer) this.indexByName.get(key)) == null) {
            return null;
        } else {
            return this.entries[idx.intValue()];
        }
    }
}
