/*
 * Most tests use the shared GameConfig.resources manager with its worker and cache. The pack test
 * builds its own Logger from a one-slot cache and an in-memory pack, and the gzip test calls
 * GameUtil.gunzip directly. GameWorld.cacheWritesEnabled is switched off to hold cache writes
 * back, then restored in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource manager (GameConfig.resources): pack, jar, worker and record-store cache; gzip. */
public class ResourceTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void aDownloadWaitsInTheWorkerUntilCachedThenLoadsFromTheRecordStoresAfterAReload() throws Exception {
        Logger lg = GameConfig.resources;
        byte[] png = png();
        boolean enabled = GameWorld.cacheWritesEnabled;
        GameWorld.cacheWritesEnabled = false;
        try {
            // Written at revision 4, which must survive the reload below.
            Logger.write("tr_dl.png", 4, png);
            assertFalse(lg.worker.isDone(-2)); // its cache write is outstanding, queued or moved
            // cache writes wait for the flag; meanwhile the worker hands the file out
            assertArrayEquals(png, lg.load("tr_dl.png"));
            // After 300 ms with writes disabled the file must still be missing from the cache.
            Thread.sleep(300);
            assertFalse(lg.cache.contains("tr_dl.png"));
            GameWorld.cacheWritesEnabled = true;
            long end = System.currentTimeMillis() + 3000;
            while (!(lg.cache.contains("tr_dl.png") && lg.worker.isDone(-2)) && System.currentTimeMillis() < end) Thread.sleep(10);
        } finally {
            GameWorld.cacheWritesEnabled = enabled;
        }
        // Reloading from the record stores shows the entry was saved, revision included.
        lg.cache.load();
        assertEquals(4, lg.cache.getRevision("tr_dl.png"));
        assertArrayEquals(png, lg.load("tr_dl.png"));
    }

    @Test
    public void aRequestedFileThatIsNoSpriteLeavesTheWorkerRunning() throws Exception {
        Host host = GameConfig.resources.worker;
        // a script's data file (natives 4883, 22307), found in the cache and handed on as for a sprite
        GameConfig.resources.cache.put("tr_note.txt", "note".getBytes("UTF-8"), 0);
        Logger.requestFile("tr_note.txt");
        // a read queued behind the request, then one behind what the request queued
        for (int i = 0; i < 2; i++) {
            int id = host.enqueue((byte) 0, "game_init_once.etf", null);
            long end = System.currentTimeMillis() + 3000;
            while (!host.isDone(id) && System.currentTimeMillis() < end) Thread.sleep(10);
            assertArrayEquals(GameUtil.readResourceBytes("game_init_once.etf"), (byte[]) host.takeResult(id));
        }
    }

    @Test
    public void readTakesThePackBeforeTheJar() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Pack layout as written here: a UTF name, an int and a short, the two entry names, then
        // each entry's int length and bytes in the same order.
        o.writeUTF("pack");
        o.writeInt(1);
        o.writeShort(2);
        o.writeUTF("tr_a");
        o.writeUTF("game_init_once.etf");
        o.writeInt(2);
        o.write(new byte[] { 1, 2 });
        o.writeInt(1);
        o.write(9);
        Logger lg = new Logger(new FileCacheStore((byte) 1, 10, "tp", true), new ResourcePack(b.toByteArray()));
        assertArrayEquals(new byte[] { 1, 2 }, lg.read("tr_a"));
        assertArrayEquals(new byte[] { 9 }, lg.read("game_init_once.etf"));
        // The shared manager has no pack entry for this name and reads the jar's file, whose
        // second byte is the gzip magic 0x8b.
        assertEquals((byte) 0x8b, GameConfig.resources.read("game_init_once.etf")[1]);
        assertNull(lg.read("tr_none"));
    }

    @Test(timeout = 5000, expected = UTFDataFormatException.class)
    public void aPackNamedInFourByteUtf8IsRefusedNotReadForever() throws Exception {
        // A character outside the Basic Multilingual Plane takes 4 bytes in UTF-8, which Java's
        // modified UTF-8 reader rejects with UTFDataFormatException; the timeout fails the test if
        // the constructor loops instead.
        byte[] name = "pack \uD83C\uDFAE".getBytes("UTF-8"); // as a packing tool writes it
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeShort(name.length);
        b.write(name);
        new ResourcePack(b.toByteArray());
    }

    @Test
    public void gunzipSkipsTheOptionalHeaderFieldsAndInflatesEveryBlockKind() throws Exception {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 400; i++) s.append("line ").append(i * i % 97).append(i % 3 == 0 ? ";\n" : ", ");
        // word ends in 600 copies of a, long enough for repeated 258-byte matches.
        byte[] text = s.toString().getBytes("UTF-8"), word = ("hello hello " + new String(new char[600]).replace('\0', 'a')).getBytes("UTF-8");
        // stored, dynamic Huffman, fixed Huffman (with 258-byte copies overlapping their source)
        byte[][] in = { text, text, word };
        int[] level = { 0, 9, 9 };
        for (int k = 0; k < in.length; k++) {
            // Raw deflate without a zlib wrapper, and level 0 yields stored blocks; the test
            // writes the gzip header and trailer itself.
            Deflater d = new Deflater(level[k], true);
            d.setInput(in[k]);
            d.finish();
            // The output buffer is the input size plus 1024, room for one deflate call to emit
            // everything.
            byte[] buf = new byte[in[k].length + 1024];
            int n = d.deflate(buf);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            // FHCRC | FEXTRA | FNAME | FCOMMENT, mtime, xfl, os, XLEN 3 (little-endian) and its bytes
            gz.write(new byte[] { 0x1f, (byte) 0x8b, 8, 0x1e, 0, 0, 0, 0, 0, 3, 3, 0, 'x', 'y', 'z', 'a', '.', 0, 'h', 'i', 0, 0x12, 0x34 });
            gz.write(buf, 0, n);
            int len = in[k].length;
            // Trailer: the CRC32 is left as zeros, then the input length little-endian, so word's
            // 612 bytes become 0x64, 0x02, 0, 0.
            gz.write(new byte[] { 0, 0, 0, 0, (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
            assertArrayEquals(in[k], GameUtil.gunzip(gz.toByteArray()));
        }
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A blank 2x2 ARGB image encoded as PNG.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", b);
        return b.toByteArray();
    }
}
