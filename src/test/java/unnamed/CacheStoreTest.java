/*
 * Checks that FileCacheStore keeps named byte entries with revisions in slot record stores beside
 * an info store, and that the script natives for tagged records behave. Each cache test builds its
 * store through store(), which resets it first, so prefixes reused across tests start empty.
 * stores() and records() then read the emulator's record stores directly to see what was created,
 * deleted or reused. The last test compiles a small script with Etf, loads it into a ScriptSession
 * and calls its functions on the session's VM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Etf.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record-store cache (FileCacheStore over MicroEmulator's RMS) and the scripts' tagged records. */
public class CacheStoreTest {
    /**
     * Emulator.start launches the game only when it is not already running, so every test class
     * can call it before touching record stores or scripts.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void entriesSavedByOneStoreAreLoadedByANewOneFromSlotStoresNumberedFromOne() throws Exception {
        // Ten slots of 8 bytes with counted usage; the entry is stored at revision 6.
        FileCacheStore a = store("tq", 10, 8, true);
        a.put("x", new byte[] { 1, 2, 3 }, 6);
        a.save(true);
        // A second instance over the same prefix, built without reset, so it sees only what save
        // wrote; the test expects load to return false when the info store matches.
        FileCacheStore b = new FileCacheStore((byte) 10, 8, "tq", true);
        assertFalse(b.load());
        assertArrayEquals(new byte[] { 1, 2, 3 }, b.get("x"));
        assertEquals(6, b.getRevision("x"));
        // The stores are named prefix + info and prefix + 01 for the first slot.
        assertTrue(stores().containsAll(Arrays.asList("tqinfo", "tq01")));
    }

    @Test
    public void anInfoStoreOfAnotherLengthOrVersionWipesEveryStore() throws Exception {
        FileCacheStore s = store("tq", 10, 8, true);
        s.put("x", new byte[] { 1 }, 1);
        s.save(true);
        // The info record is tag 0 of the info store; rewritten one byte longer, it no longer
        // matches, and the next load drops the entry and its slot store.
        byte[] info = GameUtil.readTaggedRecord("tqinfo", (byte) 0);
        GameUtil.writeTaggedRecord("tqinfo", Arrays.copyOf(info, info.length + 1), (byte) 0);
        assertFalse(s.load());
        assertFalse(s.contains("x"));
        assertFalse(stores().contains("tq01"));

        s.put("x", new byte[] { 1 }, 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The length field matches, 4 + 2 + 5 + 10 * 8 + 4 = 95 (this int, the UTF length, the 5
        // bytes of other, then zero bytes), but the name differs; load is expected to return true
        // and to remove both the slot and the info store.
        o.writeInt(4 + 2 + 5 + 10 * 8 + 4);
        o.writeUTF("other");
        o.write(new byte[10 * 8 + 4]);
        GameUtil.writeTaggedRecord("tqinfo", b.toByteArray(), (byte) 0);
        assertTrue(s.load());
        assertFalse(stores().contains("tq01"));
        assertFalse(stores().contains("tqinfo"));
    }

    @Test
    public void aFullCacheWipesTheSlotWithMostStaleBytesUnlessUsageIsCounted() throws Exception {
        FileCacheStore s = store("tv", 2, 4, false);
        s.put("a", new byte[] { 1, 1, 1, 1 }, 1);
        s.put("b", new byte[] { 2, 2, 2, 2 }, 1);
        s.put("b", new byte[] { 3, 3, 3, 3 }, 2); // the old b stays behind as stale bytes
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, s.get("a"));
        assertArrayEquals(new byte[] { 3, 3, 3, 3 }, s.get("b"));
        // Slot 2 is expected to hold a single record after b is replaced.
        assertEquals(1, records("tv2"));
        // Five bytes exceed the 4-byte slot size given to store(), so the entry is not kept.
        s.put("big", new byte[5], 1);
        assertFalse(s.contains("big"));

        // counted usage: the replaced record is deleted and its room used again
        FileCacheStore t = store("tw", 2, 4, true);
        t.put("a", new byte[] { 1, 1 }, 1);
        t.put("b", new byte[] { 2, 2 }, 1);
        t.put("c", new byte[] { 3, 3, 3, 3 }, 1);
        // Traced: a and b take 2 + 2 bytes of slot 1 and c fills slot 2; with counted usage the
        // old a is deleted, so the new 2-byte a fits in slot 1 again, which ends with two records.
        t.put("a", new byte[] { 4, 4 }, 2);
        assertArrayEquals(new byte[] { 2, 2 }, t.get("b"));
        assertArrayEquals(new byte[] { 4, 4 }, t.get("a"));
        assertEquals(2, records("tw1"));
    }

    @Test
    public void aReplacedEntryGivesBackTheRoomOfItsOldRecord() throws Exception {
        FileCacheStore s = store("tx", 2, 4, true);
        s.put("a", new byte[] { 1 }, 1);
        s.put("a", new byte[] { 2, 2, 2, 2 }, 2); // fills slot 1
        s.put("b", new byte[] { 3, 3, 3 }, 1);
        // Slot 1 holds only the 4-byte a: the old 1-byte record was deleted rather than left
        // beside it, and b went to slot 2.
        assertEquals(1, records("tx1"));
        assertArrayEquals(new byte[] { 2, 2, 2, 2 }, s.get("a"));
        assertArrayEquals(new byte[] { 3, 3, 3 }, s.get("b"));
    }

    @Test
    public void anInvalidatedEntryFallsBackToTheBundledFile() throws Exception {
        FileCacheStore s = store("tq", 10, 8, true);
        // The name matches a file bundled with the game, so after invalidate, get falls back to
        // the bytes GameUtil.readResourceBytes returns.
        s.put("game_init_once.etf", new byte[] { 7 }, 3);
        assertArrayEquals(new byte[] { 7 }, s.get("game_init_once.etf"));
        s.invalidate("game_init_once.etf");
        assertArrayEquals(GameUtil.readResourceBytes("game_init_once.etf"), s.get("game_init_once.etf"));
    }

    @Test
    public void aScriptsTaggedRecordIsReplacedInPlaceAndGoesWithItsStore() throws Exception {
        String name = atom(0, 0);
        // Each function first pushes atom 0, the store name tq_tags; Save adds its argument handle
        // for native 0xD1 and returns the result, Load calls 0xD0 with the name only, and Drop
        // calls 0xD2 and discards the result.
        cache("tq_rec", gz(0, new String[] { "tq_tags" }, events(fn("Save", 0, name + loc(0) + nat(0xD1, 2, true) + RETV),
                fn("Load", 0, name + nat(0xD0, 1, true) + RETV), fn("Drop", 0, name + nat(0xD2, 1, false) + RET))));
        assertTrue(ScriptSession.loadScript("tq_rec", (byte) 0) != 0);
        CommandChannel vm = ScriptSession.findByName("tq_rec").getVm();
        try {
            synchronized (vm) {
                // register turns each byte array into an int handle for the call; each Save is
                // expected to return 1.
                assertEquals(1, vm.callByName("Save", new int[] { vm.register(new byte[] { 1 }) }));
                assertEquals(1, vm.callByName("Save", new int[] { vm.register(new byte[] { 2, 3 }) }));
                assertArrayEquals(new byte[] { 2, 3 }, (byte[]) vm.resolve(vm.callByName("Load", null)));
                // Two saves leave one record, so the second replaced the first in place.
                assertEquals(1, records("tq_tags"));
                vm.callByName("Drop", null);
                // After Drop, Load yields 0.
                assertEquals(0, vm.callByName("Load", null));
            }
        } finally {
            // Closing in finally keeps a failed assertion from leaving the session behind for
            // other tests.
            ScriptSession.closeByName("tq_rec");
        }
    }

    static FileCacheStore store(String prefix, int slots, int size, boolean counted) {
        FileCacheStore s = new FileCacheStore((byte) slots, size, prefix, counted);
        s.reset();
        return s;
    }

    static List<String> stores() {
        String[] names = RecordStore.listRecordStores();
        // RMS returns null when no record store exists; that is mapped to an empty list.
        return names == null ? Arrays.<String>asList() : Arrays.asList(names);
    }

    static int records(String store) throws Exception {
        // Opened with createIfNecessary false, so naming a store that does not exist throws rather
        // than creating an empty one.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }
}
