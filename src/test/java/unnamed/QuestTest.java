/*
 * Drives quest scripts, held as DeviceService entries, from two sides: the world script's QStart,
 * QDone and QEnd callbacks and GameWorld's static entry points. The world and the quest image are
 * built once before the tests. Each test attaches the world again before use; the first works on
 * quest 77 and ends with it removed, and the second uses 78.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Etf.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {
    static CommandChannel world;
    static byte[] quest;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // world, through natives 21808 (load), 12432 (done) and 21801 (end): QStart(id, bytes) gives id + 1 when
        // loaded, QDone(id, global), QEnd(id); Reward(x): a local starting at 0 gets x, g0 = it, gives it + 1
        world = load("tvm_world", gz(0, new String[0], events(fn("QStart", 0, loc(0) + loc(1) + nat(0x5530, 2, true) + loc(0) + ADD + RETV),
                fn("QDone", 0, loc(0) + loc(1) + nat(0x3090, 2, true) + RETV),
                fn("QEnd", 0, loc(0) + i8(0) + i8(0) + nat(0x5529, 3, false) + RET),
                fn(null, 1, loc(1) + loc(0) + ADD + st(1) + loc(1) + gset(0) + loc(1) + i8(1) + ADD + RETV))));
        // quest: start g0 = Reward(5) (native 0x4009, after a 4-argument native); update(events) g1 += events, g4++;
        // apply(a, b, c) g2 = a + b + c; end g3 = 9; Title() = "Q1"
        String[][] f = events(fn("Title", 0, atom(0, 0) + RETV));
        f[0] = fn(null, 0, i8(3) + i8(4) + i8(0) + i8(0) + nat(0x110C, 4, false) + i8(5) + nat(0x4009, 1, true) + gset(0) + RET);
        f[1] = fn(null, 0, gget(1) + loc(0) + ADD + gset(1) + ginc(4) + RET);
        f[2] = fn(null, 0, loc(0) + loc(1) + ADD + loc(2) + ADD + gset(2) + RET);
        f[5] = fn(null, 0, i8(9) + gset(3) + RET);
        quest = gz(0, new String[] { "Q1" }, f);
    }

    @AfterClass
    public static void stop() {
        ScriptSession.closeByName("tvm_world");
    }

    static int global(DeviceService q, int index) {
        // Globals are keyed by boxed Integer; an unset one reads as 0.
        Integer v = (Integer) q.globals.get(new Integer(index));
        return v == null ? 0 : v.intValue();
    }

    @Test
    public void theWorldStartsAQuestThatIsTickedSignalledAndFinished() throws Exception {
        DeviceService.attach(world); // as new GameWorld() does
        synchronized (world) {
            // The quest image goes in as a registered handle; QStart returns id + 1, so 78 means
            // the load succeeded.
            assertEquals(78, world.callByName("QStart", new int[] { 77, world.register(quest) }));
        }
        DeviceService q = DeviceService.lookup(77, false);
        assertEquals(1, q.state);
        assertEquals(5, world.getValue(0)); // the world function got only the quest's one argument
        // Traced: the reward function adds 5 to a local starting at 0, sets world g0 = 5 and
        // returns 6, which the quest stores in its g0.
        assertEquals(6, global(q, 0));
        DeviceService.signal(32);
        DeviceService.signal(2);
        DeviceService.tick();
        // One tick hands the update 34, the two signals 32 and 2 together, added to g1 from 0.
        assertEquals(34, global(q, 1));
        synchronized (world) {
            assertEquals(1, world.callByName("QDone", new int[] { 77, 1 }));
            // QDone answers 1 for global 1 and 0 for global 3 of quest 77.
            assertEquals(0, world.callByName("QDone", new int[] { 77, 3 }));
            world.callByName("QEnd", new int[] { 77 });
        }
        assertEquals(2, q.state);
        assertEquals(9, global(q, 3));
        // After QEnd the quest is in state 2, its end function has set g3 to 9 and it can no
        // longer be looked up.
        assertNull(DeviceService.lookup(77, false));
    }

    @Test
    public void aReloadKeepsTheGlobalsBadDataKeepsTheScriptAndOnlyRunningQuestsGetEvents() throws Exception {
        DeviceService.attach(world);
        assertEquals(1, GameWorld.startQuest(78, quest));
        DeviceService q = DeviceService.lookup(78, false);
        DeviceService.signal(1);
        DeviceService.tick();
        // Starting id 78 again returns 1 and keeps the globals, and bad bytes give -1 while the
        // old script stays: signal 4 then takes g1 from 1 to 5 and g4 from 1 to 2.
        assertEquals(1, GameWorld.startQuest(78, quest));
        assertEquals(-1, GameWorld.startQuest(78, new byte[] { 1, 2, 3 }));
        DeviceService.signal(4);
        DeviceService.tick();
        assertEquals(5, global(q, 1));
        assertEquals(2, global(q, 4));
        GameWorld.handQuestValues(78, 1, 2, 3);
        // 1 + 2 + 3 = 6.
        assertEquals(6, global(q, 2));
        assertEquals("Q1", GameWorld.callQuestForString(78, "Title"));
        GameWorld.setQuestState(78, 2);
        DeviceService.signal(8);
        DeviceService.tick();
        // In state 2 the quest gets no events, so signal 8 leaves g1 at 5.
        assertEquals(5, global(q, 1));
        GameWorld.dropFinishedQuests();
        // dropFinishedQuests removed the quest in state 2.
        assertNull(DeviceService.lookup(78, false));
    }
}
