/*
 * Builds and parses binary messages whose first two bytes hold a big-endian type code. The int
 * constructors open a DataOutputStream, may append a 4-byte nonce from a counter shared by every
 * packet, and take field writes until finishWriting copies the bytes into data. The byte-array
 * constructor instead reads fields from data through a cursor that starts after the type. A reader
 * must consume fields in the same order and widths the writer used. openConnection separately
 * opens an HTTP connection, optionally routed through a gateway.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class DataPacket
{
    public boolean flagged;
    public short type;
    public byte[] data;
    /**
     * Stays -1 unless a nonce was requested; the nonce sits right after the type, so a reader must
     * take it with readInt before any other field.
     */
    public int nonce = -1;
    /**
     * Cursor into data for the read methods; each read advances it by the width it consumed.
     */
    private int readPos;
    /**
     * Non-null only between a writing constructor and finishWriting; the write methods throw
     * NullPointerException on a parsed or finished packet.
     */
    private ByteArrayOutputStream buffer = null;
    private DataOutputStream output = null;
    private static final GameUtil nonces = new GameUtil();

    public DataPacket(int type)
    {
        this(type, false);
    }

    public DataPacket(int type, boolean useNonce)
    {
        this.type = (short)type;
        try
        {
            buffer = new ByteArrayOutputStream();
            output = new DataOutputStream(buffer);
            output.writeShort(type);
            if(useNonce)
            {
                nonce = nonces.nextCounter();
                output.writeInt(nonce);
            }
        }
        catch(IOException ex)
        {
        }
    }

    public DataPacket(byte[] payload)
    {
        data = payload;
        // The first two bytes give the type, so bytes 0x00 0x2A yield 42, and reading starts at
        // offset 2.
        type = (short)readBigEndian(data, 0, 2);
        readPos = 2;
    }

    public final void rewind()
    {
        // Resets to just after the type, so a nonce, if present, comes back as the first field.
        readPos = 2;
    }

    public final void finishWriting()
    {
        // A second call, or a call on a parsed packet, finds buffer null and leaves data
        // unchanged.
        if(buffer == null)
        {
            return;
        }

        try
        {
            output.flush();
            data = buffer.toByteArray();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                output.close();
            }
            catch(Exception ex)
            {
            }
        }
        buffer = null;
        output = null;

        // Rewrites bytes 0 and 1 from the type field, so an assignment to type after construction
        // still reaches the finished bytes.
        writeBigEndian(type, data, 0, 2);
    }

    public final boolean readBoolean()
    {
        // Only the byte value 1 reads as true; 0, 2 or -1 all read as false.
        if(data[readPos++] == 1)
        {
            return true;
        }
        return false;
    }

    public final byte readByte()
    {
        return data[readPos++];
    }

    public final int readUnsignedByte()
    {
        return data[readPos++] & 255;
    }

    public final short readShort()
    {
        // Advances first, then decodes the two bytes just passed; readInt does the same with four
        // bytes.
        readPos += 2;
        return (short)readBigEndian(data, readPos - 2, 2);
    }

    public final int readUnsignedShort()
    {
        // Masking undoes sign extension: bytes 0xFF 0xFF give -1 from readShort and 65535 here.
        return readShort() & 0xFFFF;
    }

    public final int readInt()
    {
        readPos += 4;
        return (int)readBigEndian(data, readPos - 4, 4);
    }

    public final void patchInt(int value)
    {
        // Overwrites the four bytes at the cursor without moving it, so the next readInt returns
        // value.
        writeBigEndian(value, data, readPos, 4);
    }

    public final String readString()
    {
        DataInputStream input = null;
        try
        {
            // Check high bit for unicode vs standard string
            if((data[readPos] & 128) == 0)
            {
                // Standard string
                input = new DataInputStream(new ByteArrayInputStream(data, readPos, data.length - readPos));
                // Skips the two length bytes plus the declared byte count, the layout writeUTF
                // produces, while GameUtil.readUtf decodes from a stream still positioned at the
                // old cursor.
                readPos = (int)(readPos + (2 + readBigEndian(data, readPos, 2)));
                return GameUtil.readUtf(input);
            }
            else
            {
                // Unicode string
                int length = (int)(readBigEndian(data, readPos, 2) & 32767L);
                readPos += 2;
                char[] chars = new char[length / 2];
                for(int idx = 0; idx < chars.length; idx++)
                {
                    char c = (char)((data[readPos] & 255) << 8 | data[readPos + 1] & 255);
                    chars[idx] = c;
                    readPos += 2;
                }
                return new String(chars);
            }
        }
        catch(Exception ex)
        {
            // On any exception an empty string is returned, and the cursor keeps whatever advance
            // it had already made.
            ex.printStackTrace();
            return "";
        }
        finally
        {
            try
            {
                input.close();
            }
            catch(Exception ex)
            {
            }
        }
    }

    public final boolean[] readBooleanArray()
    {
        // Boolean, short, int and string arrays carry an unsigned 16-bit count; only byte arrays
        // use a 4-byte count.
        int count = (int)readBigEndian(data, readPos, 2);
        readPos += 2;
        boolean[] arr = new boolean[count];
        for(int idx = 0; idx < count; idx++)
        {
            arr[idx] = readBoolean();
        }
        return arr;
    }

    public final byte[] readByteArray()
    {
        int count = (int)readBigEndian(data, readPos, 4);
        readPos += 4;
        byte[] arr = new byte[count];
        for(int idx = 0; idx < count; idx++)
        {
            arr[idx] = readByte();
        }
        return arr;
    }

    public final short[] readShortArray()
    {
        int count = (int)readBigEndian(data, readPos, 2);
        readPos += 2;
        short[] arr = new short[count];
        for(int idx = 0; idx < count; idx++)
        {
            arr[idx] = readShort();
        }
        return arr;
    }

    public final int[] readIntArray()
    {
        int count = (int)readBigEndian(data, readPos, 2);
        readPos += 2;
        int[] arr = new int[count];
        for(int idx = 0; idx < count; idx++)
        {
            arr[idx] = readInt();
        }
        return arr;
    }

    public final String[] readStringArray()
    {
        int count = (int)readBigEndian(data, readPos, 2);
        readPos += 2;
        String[] arr = new String[count];
        for(int idx = 0; idx < count; idx++)
        {
            arr[idx] = readString();
        }
        return arr;
    }

    public final void writeBoolean(boolean value) throws IOException
    {
        output.writeBoolean(value);
    }

    public final void writeByte(byte value) throws IOException
    {
        output.writeByte(value);
    }

    public final void writeShort(short value) throws IOException
    {
        output.writeShort(value);
    }

    public final void writeInt(int value) throws IOException
    {
        output.writeInt(value);
    }

    public final void writeString(String value) throws IOException
    {
        // A null string goes out as two zero length bytes, which readString returns as "".
        if(value == null)
        {
            value = "";
        }
        output.writeUTF(value);
    }

    public final void writeBooleanArray(boolean[] arr) throws IOException
    {
        // The count is written as a 16-bit short here and in the other short-counted writers, so a
        // reader sees lengths above 65535 modulo 65536.
        output.writeShort(arr.length);
        for(int idx = 0; idx < arr.length; idx++)
        {
            output.writeBoolean(arr[idx]);
        }
    }

    public final void writeByteArray(byte[] arr) throws IOException
    {
        output.writeInt(arr.length);
        for(int idx = 0; idx < arr.length; idx++)
        {
            output.writeByte(arr[idx]);
        }
    }

    public final void writeShortArray(short[] arr) throws IOException
    {
        output.writeShort(arr.length);
        for(int idx = 0; idx < arr.length; idx++)
        {
            output.writeShort(arr[idx]);
        }
    }

    public final void writeIntArray(int[] arr) throws IOException
    {
        output.writeShort(arr.length);
        for(int idx = 0; idx < arr.length; idx++)
        {
            output.writeInt(arr[idx]);
        }
    }

    public final void writeStringArray(String[] arr) throws IOException
    {
        output.writeShort(arr.length);
        for(int idx = 0; idx < arr.length; idx++)
        {
            output.writeUTF(arr[idx]);
        }
    }

    /**
     * Folds bytes most significant first into a long: 0x01 0x2C gives 300. The result is never
     * sign-extended; callers cast to short or int to restore the sign.
     */
    public static long readBigEndian(byte[] bytes, int pos, int length)
    {
        long result = 0L;
        for(int idx = 0; idx < length; idx++)
        {
            result <<= 8;
            result |= bytes[pos + idx] & 255;
        }
        return result;
    }

    public static void writeBigEndian(int value, byte[] arr, int pos, int length)
    {
        // Fills from the last byte backwards, shifting value right each time: 300 with length 2
        // writes 0x01 then 0x2C, and bits beyond length bytes are dropped.
        for(int idx = length - 1; idx >= 0; idx--)
        {
            arr[pos + idx] = (byte)value;
            value >>= 8;
        }
    }

    /**
     * The gateway's host:port: the app property "Http-Gateway" (JAD or manifest), else the system
     * property of that name, else 10.0.0.172:80.
     */
    private static String gatewayAddress()
    {
        String address = null;
        if(SanguoMIDlet.instance != null)
        {
            address = SanguoMIDlet.instance.getAppProperty("Http-Gateway");
        }
        if(address == null)
        {
            address = System.getProperty("Http-Gateway");
        }
        return address != null ? address : "10.0.0.172:80";
    }

    public static HttpConnection openConnection(String url, boolean useProxy) throws IOException
    {
        String gateway;
        if(useProxy)
        {
            gateway = gatewayAddress();
        }
        else
        {
            gateway = null;
        }
        String original = url;
        String host = null;
        int sep;
        if(gateway != null && (sep = url.indexOf('/', 7)) >= 0)
        {
            // The host is swapped for the gateway, and the real host is sent in a header so the
            // gateway can forward the request.
            url = url.substring(0, 7) + gateway + url.substring(sep);
            host = original.substring(7, sep);
        }
        HttpConnection connection = (HttpConnection)Connector.open(url);
        if(host != null)
        {
            connection.setRequestProperty("X-Online-Host", host);
        }
        return connection;
    }
}
