/*
 * Tests of the script VM through one image built in start(). The image holds Calc with its unnamed
 * squaring helper, Safe, Div0, Wait and Resume, plus two event handlers written straight into
 * slots 2 and 3 of the function table. Each test loads that image under its own session name, so
 * it gets its own CommandChannel and globals. Tests call into the VM only while holding its
 * monitor and close the session in finally. Results are read back through getValue, resolve and
 * the busy and interruptRequested flags, and await polls a global until it reaches an expected
 * value.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Etf.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptVmTest {
    // globals: 0 Calc's sum, 1 foreground events (3), 2 input events (2), 3 value Wait got back
    static byte[] img;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // Calc(a, b): g0 = sq(a) + b; (g0 > 10 ? "big:" : "small:") + g0, put in a Vector and read back
        String head = loc(0) + call(1, 7) + loc(1) + ADD + gset(0) + gget(0) + "150A";
        String big = atom(0, 0), small = atom(0, 1);
        // The offset where small begins: head, then a 3-byte conditional jump, then big, then a
        // 3-byte jump. The conditional jump goes to elseAt, and the jump after big goes past small
        // to elseAt + len(small). Both paths continue with gget(0).
        int elseAt = len(head) + 3 + len(big) + 3;
        String calc = head + jmp(0x23, elseAt) + big + jmp(0x21, elseAt + len(small)) + small
                + gget(0) + nat(0x26, 2, true) + st(2) + nat(0x91, 0, true) + st(3)
                + loc(3) + loc(2) + nat(0x93, 2, false) + loc(3) + i8(0) + nat(0x95, 2, true) + RETV;
        // The unnamed function is the one Calc's call(1, 7) runs. It multiplies local 0 by itself.
        String[][] f = events(fn("Calc", 2, calc), fn(null, 0, loc(0) + loc(0) + MUL + RETV),
                // length of a null string, then a quest native on a screen: both fail and give 0
                fn("Safe", 0, i8(0) + nat(0x23, 1, true) + nat(0x4001, 0, true) + ADD + i8(7) + ADD + RETV),
                fn("Div0", 0, i8(1) + i8(0) + "04" + RETV),
                fn("Wait", 0, nat(0x2001, 0, true) + gset(3) + RET),
                fn("Resume", 0, loc(0) + nat(0x2002, 1, false) + RET));
        // Slot 2 is the input handler. It bumps global 2 before flagging the packet, so the global
        // shows which session received the packet.
        f[2] = fn(null, 0, ginc(2) + nat(0x89, 0, true) + i8(1) + nat(0x8A, 2, false) + RET); // flags the packet
        // Slot 3 is the foreground handler. Global 1 counts its runs, and the Wait test reads that
        // count.
        f[3] = fn(null, 0, ginc(1) + RET);
        // One image is shared by all tests, and every load makes a new session from these bytes.
        img = gz(0, new String[] { "big:", "small:" }, f);
    }

    static void close(String name) {
        ScriptSession.closeByName(name); // the game loop destroys it
    }

    static void await(CommandChannel vm, int global, int value) throws InterruptedException {
        // Polls up to 60 times, 50 ms apart (about three seconds). The final assertEquals then
        // fails with the expected and actual value.
        for (int i = 0; i < 60 && vm.getValue(global) != value; i++) Thread.sleep(50);
        assertEquals(value, vm.getValue(global));
    }

    @Test
    public void aLoadedScriptRunsItsCallbackByName() throws Exception {
        CommandChannel vm = load("tvm_calc", img);
        try {
            synchronized (vm) {
                // Worked example: Calc(3, 5) gives 9 + 5 = 14, which takes the "big:" branch.
                // Calc(1, 2) gives 1 + 2 = 3, which takes "small:".
                assertEquals("big:14", vm.resolve(vm.callByName("Calc", new int[] { 3, 5 })));
                assertEquals(14, vm.getValue(0));
                assertEquals("small:3", vm.resolve(vm.callByName("Calc", new int[] { 1, 2 })));
            }
        } finally {
            close("tvm_calc");
        }
    }

    @Test
    public void handlesRotateInARingOf32AndPinnedOnesStay() throws Exception {
        CommandChannel vm = load("tvm_ring", img);
        try {
            synchronized (vm) {
                int h = vm.register("a");
                // Thirty-one more registrations fill the other slots of the 32-handle ring, so h
                // still resolves to "a". The next one, "y", takes h's slot again.
                for (int i = 0; i < 31; i++) vm.register("x");
                assertEquals("a", vm.resolve(h));
                vm.register("y");
                assertEquals("y", vm.resolve(h));
                // A pinned handle is not reused by the ring. The 300 pins that follow must leave
                // it and each other intact.
                int p = vm.pinObject(vm.register("b"));
                int[] many = new int[300]; // grows the table past its 128 slots
                for (int i = 0; i < many.length; i++) many[i] = vm.pinObject(vm.register(new Integer(i)));
                assertEquals("b", vm.resolve(p));
                for (int i = 0; i < many.length; i++) assertEquals(new Integer(i), vm.resolve(many[i]));
                vm.freeSlot(p);
                assertNull(vm.resolve(p));
                // The freed slot is the one the next pin takes, so the same handle number comes
                // back.
                assertEquals(p, vm.pinObject(vm.register("c")));
            }
        } finally {
            close("tvm_ring");
        }
    }

    @Test
    public void aFailingNativeGivesZeroAndAFailingRunLeavesTheVmUsable() throws Exception {
        CommandChannel vm = load("tvm_err", img);
        try {
            synchronized (vm) {
                // Both failing natives give 0, so Safe returns 0 + 0 + 7 = 7.
                assertEquals(7, vm.callByName("Safe", null));
                vm.callByName("Div0", null);
                // After Div0's run fails, busy must be clear, and Calc must still give its normal
                // result.
                assertFalse(vm.busy);
                assertEquals("big:14", vm.resolve(vm.callByName("Calc", new int[] { 3, 5 })));
            }
        } finally {
            close("tvm_err");
        }
    }

    @Test
    public void librariesLoadAsKind2AndAreCalledAcrossModules() throws Exception {
        // tvm_libb, module 3: init and tick bump g0/g1 (never run), Twice(x) = Add(x, x), LibName() = "lib"
        String[][] b = events(fn("Twice", 0, loc(0) + loc(0) + call(2, 7) + RETV), fn(null, 0, loc(0) + loc(1) + ADD + RETV),
                fn("LibName", 0, atom(3, 0) + RETV));
        // Slots 0 and 1 of the library are its init and tick handlers. They stay 0 only if the
        // library session never runs them.
        b[0] = fn(null, 0, ginc(0) + RET);
        b[1] = fn(null, 0, ginc(1) + RET);
        // cache stores the image under its name. The trailing names passed to gz list the
        // libraries an image needs, and load resolves them from this cache.
        cache("tvm_libb", gz(3, new String[] { "lib" }, b));
        // tvm_liba, module 5, needs tvm_libb, its own module 1: Quad(x) = Twice(Twice(x))
        cache("tvm_liba", gz(5, new String[0], events(fn(null, 0, loc(0) + call(1, 0x1006) + call(1, 0x1006) + RETV)), "tvm_libb"));
        // the main file's table is [main, liba, libb]
        CommandChannel vm = load("tvm_main", gz(0, new String[0], events(fn("Go", 0, loc(0) + call(1, 0x1006) + RETV)), "tvm_liba", "tvm_libb"));
        try {
            CommandChannel lib = ScriptSession.findByName("tvm_libb").getVm();
            synchronized (vm) {
                // Go(5) calls Quad in tvm_liba, which is Twice(Twice(5)), so 5 becomes 10 and then
                // 20.
                assertEquals(20, vm.callByName("Go", new int[] { 5 }));
                // LibName lives only in tvm_libb, yet callByName on the main VM finds it.
                assertEquals("lib", vm.resolve(vm.callByName("LibName", null)));
            }
            // Gives the game loop time to run the library's init or tick handler, if it were going
            // to.
            Thread.sleep(200);
            assertEquals(0, lib.getValue(0));
            assertEquals(0, lib.getValue(1));
        } finally {
            close("tvm_main");
            // The libraries are closed by closeScript, separately from the main session.
            ScriptSession.closeScript("tvm_liba");
            ScriptSession.closeScript("tvm_libb");
        }
    }

    @Test
    public void waitSuspendsTheRunUntilAValueComesAndTheNextForegroundEvent() throws Exception {
        CommandChannel vm = load("tvm_wait", img);
        try {
            // Waits up to three seconds for a first foreground event, so global 1 has a baseline
            // before the run suspends.
            for (int i = 0; i < 60 && vm.getValue(1) == 0; i++) Thread.sleep(50);
            synchronized (vm) {
                // Native 0x2001 suspends the run and sets interruptRequested. The gset(3) after it
                // has not run yet.
                vm.callByName("Wait", null);
            }
            assertTrue(vm.interruptRequested);
            int events = vm.getValue(1);
            Thread.sleep(300);
            assertEquals(0, vm.getValue(3));
            // During 300 ms of suspension, global 3 stays 0 and the foreground count does not
            // move.
            assertEquals(events, vm.getValue(1)); // no foreground event while suspended
            synchronized (vm) {
                vm.callByName("Resume", new int[] { 42 });
            }
            // Resume passes 42, which becomes the suspended native's result and is stored in
            // global 3. Afterwards interruptRequested must be clear.
            await(vm, 3, 42);
            assertFalse(vm.interruptRequested);
        } finally {
            close("tvm_wait");
        }
    }

    @Test
    public void inputGoesTopDownAndStopsAtTheHandlerThatFlagsIt() throws Exception {
        CommandChannel low = load("tvm_low", img);
        CommandChannel top = load("tvm_top", img);
        try {
            // Both sessions run the same handler, and tvm_top was loaded second. Only tvm_top may
            // count the packet, because its handler flags it and stops it going further down.
            RequestTask.requestQueue.addElement(new DataPacket(new byte[] { 0, 99 }));
            await(top, 2, 1);
            Thread.sleep(150);
            assertEquals(0, low.getValue(2));
        } finally {
            close("tvm_top");
            close("tvm_low");
        }
    }
}
