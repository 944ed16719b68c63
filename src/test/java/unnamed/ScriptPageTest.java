/*
 * Tests of pages and widgets that a script builds through natives. start() loads one script image
 * as the session "tvm_page", and each test calls its callbacks by name on the shared
 * CommandChannel. The callbacks return handles, and the test then checks the Java objects behind
 * them: page() turns a handle into its Page, and rect() reads x, y, width and height from the
 * object's data slots. Tests that paint first park the game loop with holdLoop so it can't repaint
 * during the check. Pages a test creates are deactivated in finally so they don't reach later
 * tests, and the session is closed once all tests are done.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Etf.*;

import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptPageTest {
    /**
     * Shared by every test. Each test calls into it only inside synchronized (vm), and holdLoop
     * depends on the game loop blocking on this same monitor.
     */
    static CommandChannel vm;

    @BeforeClass
    public static void start() throws Exception {
        // The emulated device must be running before load can register the session.
        Emulator.start();
        // natives: 0x1230 page, 0x1243 TextWidget, 0x1244 its text, 0x1233 container, 0x1237 object, 0x1234 add,
        // 0x1235 remove, 0x123B layout mode, 0x1239 bounds, 0x123C lay out, 0x1232 activate, 0x1256 scroll bar,
        // 0x1254 set it, 0x125D scroll to next, 0x127A entry at a point, 0x12B3 page at a point
        // Build(): a forward page (vertical column, gap 4) at 10,20 holding a TextWidget "Hi" that takes
        // input and a 30x12 LayoutContainer; laid out and activated; gives the page
        String build = ints(40) + st(0) + ints(40) + st(1) + ints(40) + st(2)
                + i8(1) + loc(1) + put(27) + i8(30) + loc(2) + put(14) + i8(12) + loc(2) + put(16)
                + loc(0) + i8(1) + atom(0, 0) + nat(0x1230, 3, true) + st(3)
                + loc(1) + atom(0, 1) + nat(0x1243, 2, true) + st(4)
                + loc(4) + atom(0, 2) + i8(0) + i32(0xFFFFFF) + i8(0) + i8(20) + nat(0x1244, 6, false)
                + loc(2) + atom(0, 3) + nat(0x1233, 2, true) + st(5)
                + loc(3) + loc(4) + nat(0x1234, 2, false) + loc(3) + loc(5) + nat(0x1234, 2, false)
                + loc(3) + i8(2) + i8(0) + i8(4) + i8(0) + i8(0) + i8(0) + nat(0x123B, 7, false)
                + loc(3) + i8(10) + i8(20) + i8(100) + i8(60) + nat(0x1239, 5, false)
                + loc(3) + nat(0x123C, 1, false) + loc(3) + nat(0x1232, 1, false) + loc(3) + RETV;
        // Each body is assembled from helper snippets. ints(40) + st(n) keeps a new 40-slot int
        // array in local n, and i8(v) + loc(n) + put(k) stores v into slot k of that array, as
        // Boxed's put(31) for data[31] shows. In each callback here, the number given to fn counts
        // the locals the body stores into beyond its arguments. For example, Item gets the page in
        // local 0 and stores into locals 1 and 2.
        String[][] f = events(fn("Build", 6, build),
                fn("Hit", 0, loc(0) + loc(1) + nat(0x127A, 2, true) + RETV),
                fn("PageAt", 0, loc(0) + loc(1) + nat(0x12B3, 2, true) + RETV),
                // Col(): a forward page at 0,100, column gap 4, at most 30 high, with a scroll bar
                fn("Col", 3, ints(40) + st(0) + i8(30) + loc(0) + put(15) + loc(0) + i8(1) + atom(0, 0) + nat(0x1230, 3, true) + st(1)
                        + loc(1) + i8(2) + i8(0) + i8(4) + i8(0) + i8(0) + i8(0) + nat(0x123B, 7, false)
                        + ints(40) + st(2) + loc(1) + loc(2) + atom(0, 0) + nat(0x1256, 2, true) + nat(0x1254, 2, false)
                        + loc(1) + i8(0) + i8(100) + i8(60) + i8(60) + nat(0x1239, 5, false) + loc(1) + RETV),
                // Item(page): adds a 30x12 object that takes input, with Gone as its removal handler
                fn("Item", 2, ints(40) + st(1) + i8(30) + loc(1) + put(14) + i8(12) + loc(1) + put(16) + i8(1) + loc(1) + put(27)
                        + i8(14) + loc(1) + put(22) + loc(1) + atom(0, 0) + nat(0x1237, 2, true) + st(2)
                        + loc(0) + loc(2) + nat(0x1234, 2, false) + RET),
                fn("Lay", 0, loc(0) + nat(0x123C, 1, false) + loc(0) + nat(0x1232, 1, false) + RET),
                fn("Next", 0, loc(0) + nat(0x125D, 1, false) + RET),
                fn("Drop", 0, loc(0) + loc(1) + nat(0x1235, 2, false) + RET),
                fn("Gone", 0, loc(0) + gset(0) + RET),
                // Wrap(g, font): "ab cd ef" wrapped at 160 at y 14 (native 8265), then in the font at y 40 (22354)
                fn("Wrap", 0, loc(0) + atom(0, 4) + i8(0) + i8(14) + i32(160) + nat(8265, 5, false)
                        + loc(0) + atom(0, 4) + i8(0) + i8(40) + i32(160) + loc(1) + nat(22354, 6, false) + RET),
                // the name (0x12CC) of a copy (0x129B) of an object "bx"; the range (0x1258) of a copy of a
                // scroll bar whose range is set to 7 (0x1267)
                fn("CopyName", 1, ints(40) + st(0) + loc(0) + atom(0, 3) + nat(0x1237, 2, true) + nat(0x129B, 1, true)
                        + nat(0x12CC, 1, true) + RETV),
                fn("CopyScore", 2, ints(40) + st(0) + loc(0) + atom(0, 3) + nat(0x1256, 2, true) + st(1) + loc(1) + i8(7)
                        + nat(0x1267, 2, false) + loc(1) + nat(0x129B, 1, true) + nat(0x1258, 1, true) + RETV),
                // Nest(): a 60x30 border (0x12BA), left padding 5: a 10 wide west (id 2, 0x129F); center (4), a column
                // (align 256) of an empty row (0x12B5, align 256) and a 30x12 object; gives the column
                fn("Nest", 4, ints(40) + st(0) + i8(5) + loc(0) + put(9) + loc(0) + atom(0, 3) + nat(0x1233, 2, true) + st(1)
                        + loc(1) + i8(0) + i8(0) + i8(0) + i8(0) + nat(0x12BA, 5, false)
                        + ints(40) + st(2) + i8(10) + loc(2) + put(14) + loc(1) + loc(2) + atom(0, 3) + nat(0x1237, 2, true) + i8(2) + nat(0x129F, 3, false)
                        + ints(40) + atom(0, 3) + nat(0x1233, 2, true) + st(3) + loc(1) + loc(3) + i8(4) + nat(0x129F, 3, false)
                        + loc(3) + i8(2) + i8(0) + i8(0) + i32(256) + i8(0) + i8(0) + nat(0x123B, 7, false)
                        + loc(3) + ints(40) + atom(0, 3) + nat(0x1233, 2, true) + st(2) + loc(2) + i8(0) + i32(256) + nat(0x12B5, 3, false) + loc(2) + nat(0x1234, 2, false)
                        + ints(40) + st(2) + i8(30) + loc(2) + put(14) + i8(12) + loc(2) + put(16) + loc(3) + loc(2) + atom(0, 3) + nat(0x1237, 2, true) + nat(0x1234, 2, false)
                        + loc(1) + i8(0) + i8(0) + i8(60) + i8(30) + nat(0x1239, 5, false) + loc(1) + nat(0x123C, 1, false) + loc(3) + RETV),
                // Grid(): a page at 0,100, 30x24, of 30x12 cells (0x12B8)
                fn("Grid", 2, ints(40) + st(0) + loc(0) + i8(1) + atom(0, 0) + nat(0x1230, 3, true) + st(1)
                        + loc(1) + i8(0) + i8(0) + i8(30) + i8(12) + nat(0x12B8, 5, false)
                        + loc(1) + i8(0) + i8(100) + i8(30) + i8(24) + nat(0x1239, 5, false) + loc(1) + RETV),
                // Solo(page, item): vertical (0x1287), the item cut by the bottom edge; to the top (0x125E); focus
                // on the page, then on the item (0x124B)
                fn("Solo", 0, loc(0) + i8(1) + nat(0x1287, 2, false) + loc(1) + i8(0) + i8(6) + i8(30) + i8(12) + nat(0x1239, 5, false)
                        + loc(0) + nat(0x125E, 1, false) + loc(0) + loc(0) + nat(0x124B, 2, false) + loc(0) + loc(1) + nat(0x124B, 2, false) + RET),
                // Boxed(): a page at 0,120 holding a 40x16 TextWidget drawn 20 to the right (data[31]) on red (0x12BF)
                fn("Boxed", 3, ints(40) + st(0) + loc(0) + i8(1) + atom(0, 0) + nat(0x1230, 3, true) + st(1)
                        + ints(40) + st(0) + i8(20) + loc(0) + put(31) + loc(0) + atom(0, 1) + nat(0x1243, 2, true) + st(2)
                        + ints(1) + st(0) + i32(0xFF0000) + loc(0) + put(0) + loc(2) + loc(0) + nat(0x12BF, 2, false)
                        + loc(1) + loc(2) + nat(0x1234, 2, false) + loc(1) + i8(0) + i8(120) + i8(60) + i8(30) + nat(0x1239, 5, false)
                        + loc(2) + i8(0) + i8(0) + i8(40) + i8(16) + nat(0x1239, 5, false) + loc(1) + nat(0x1232, 1, false) + loc(1) + RETV));
        // atom(0, k) in the bodies picks the k-th string of this table: atom(0, 2) is "Hi" and
        // atom(0, 4) is "ab cd ef".
        vm = load("tvm_page", gz(0, new String[] { "pg", "tw", "Hi", "bx", "ab cd ef" }, f));
    }

    @AfterClass
    public static void stop() {
        // Runs once after all tests, so every test shares the same session.
        ScriptSession.closeByName("tvm_page");
    }

    /** Holding vm: waits until the game loop blocks on it in updateAll, so it cannot repaint meanwhile. */
    static void holdLoop() throws InterruptedException {
        // Polls up to 200 times, 5 ms apart (about one second), and returns without failing if no
        // such thread appears. The caller must already hold vm, or the loop never blocks on it.
        for (int i = 0; i < 200; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(e.getValue()).contains("updateAll")) return;
            Thread.sleep(5);
        }
    }

    static Page page(int handle) {
        // The handle resolves to the script object's int array, whose slot 29 is the id of its
        // session entry. After an element is dropped, that same lookup gives null.
        return (Page) ScriptSession.getEntry(((int[]) vm.resolve(handle))[29]);
    }

    static int[] rect(GameObject o) {
        // Returns {x, y, width, height} from slots 7, 8, 5 and 6, in the order the assertions use.
        return new int[] { o.data[7], o.data[8], o.data[5], o.data[6] };
    }

    @Test
    public void aScriptBuildsLaysOutPaintsAndHitTestsAPage() throws Exception {
        Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        Graphics g = img.getGraphics();
        Page page;
        TextWidget text;
        synchronized (vm) {
            // Build adds the TextWidget first, so it is child 0 and the 30x12 container is child
            // 1.
            page = page(vm.callByName("Build", null));
            text = (TextWidget) page.children.elementAt(0);
            // The loop is parked before RequestTask.graphics is set, so the loop's own paint
            // cannot swap it out during paintAll.
            holdLoop();
            RequestTask.graphics = g; // widgets draw on it, as GameConfig.paint sets it
            ScriptSession.paintAll(g);
        }
        Font font = text.getFont();
        int w = font.stringWidth("Hi"), h = font.getHeight();
        // Worked example of the column layout: the text sits at the page origin 10,20 and is sized
        // by its font. The container starts below it at 20 + h + gap 4 = 24 + h. The page is
        // max(w, 30) wide and h + 4 + 12 = h + 16 high.
        assertArrayEquals(new int[] { 10, 20, w, h }, rect(text));
        assertArrayEquals(new int[] { 10, 24 + h, 30, 12 }, rect((GameObject) page.children.elementAt(1)));
        assertArrayEquals(new int[] { 10, 20, Math.max(w, 30), h + 16 }, rect(page));
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int inside = 0, outside = 0;
        // Counts non-black pixels. All of them must fall inside the text's box, so nothing else on
        // the page may draw in another colour.
        for (int i = 0; i < rgb.length; i++) {
            int x = i % img.getWidth(), y = i / img.getWidth();
            if ((rgb[i] & 0xFFFFFF) != 0) {
                if (x >= 10 && x < 10 + w && y >= 20 && y < 20 + h) inside++; else outside++;
            }
        }
        assertTrue(inside > 0);
        assertEquals(0, outside);
        synchronized (vm) {
            // Point 11,21 is inside the text, which was given data[27] = 1 to take input. Point
            // 11,30+h is inside the container (top 24 + h, height 12), but Hit gives 0 there
            // because the container was never set to take input. PageAt still finds the page at
            // that point, and gives 0 at 150,150, which lies outside the page's bounds.
            assertSame(text.data, vm.resolve(vm.callByName("Hit", new int[] { 11, 21 })));
            assertEquals(0, vm.callByName("Hit", new int[] { 11, 30 + h }));
            assertSame(page.data, vm.resolve(vm.callByName("PageAt", new int[] { 11, 30 + h })));
            assertEquals(0, vm.callByName("PageAt", new int[] { 150, 150 }));
        }
    }

    @Test
    public void aColumnThatOverflowsHidesTheRestScrollsWithinItsRangeAndDropsItems() throws Exception {
        synchronized (vm) {
            // Col's config puts 30 in slot 15, the page's height limit. Three 30x12 items with gap
            // 4 would need 12 + 4 + 12 + 4 + 12 = 44.
            int id = vm.callByName("Col", null);
            Page page = page(id);
            try {
                for (int i = 0; i < 3; i++) vm.callByName("Item", new int[] { id });
                // Lay runs the layout and then activates the page, so hasOverflow and scrollRange
                // are read after it.
                vm.callByName("Lay", new int[] { id });
                GameObject last = (GameObject) page.children.elementAt(2);
                // tops 0, 16, 32: the third ends at 44, past 30
                assertTrue(page.hasOverflow);
                assertTrue(last.isFixed());
                // Only the first two items fit, so the page is 12 + 4 + 12 = 28 high. The range is
                // 44 − 28 = 16.
                assertEquals(16, page.scrollRange);
                assertArrayEquals(new int[] { 0, 100, 30, 28 }, rect(page));
                // Point 5,134 falls where the hidden third item would sit (100 + 32 = 132 up to
                // 144), and a hidden item is not hit.
                assertEquals(0, vm.callByName("Hit", new int[] { 5, 134 }));
                vm.callByName("Next", new int[] { id });
                vm.callByName("Next", new int[] { id }); // already at the end of the range
                assertEquals(16, page.getScrollBar().position);
                // Scrolled by 16, the third item moves from 100 + 32 to 116, inside the 100–128
                // view. Point 5,118 then hits it.
                assertArrayEquals(new int[] { 0, 116, 30, 12 }, rect(last));
                assertSame(last.data, vm.resolve(vm.callByName("Hit", new int[] { 5, 118 })));
                // Slot 33 holds the item's own handle. Gone, the item's removal handler, stores
                // its argument in global 0, so global 0 equal to this handle shows that the
                // handler ran for this item.
                vm.callByName("Drop", new int[] { id, last.data[33] });
                assertEquals(last.data[33], vm.getValue(0));
                assertEquals(2, page.children.size());
                // Both the session entry and the handle are released, and the page keeps its two
                // other children.
                assertNull(ScriptSession.getEntry(last.data[29]));
                assertNull(vm.resolve(last.data[33]));
            } finally {
                // In finally, so a failed assertion still deactivates the page and it can't take
                // part in later hit tests.
                ScriptSession.deactivateElement(page);
            }
        }
    }

    @Test
    public void aCopyHasAnEmptyNameAndKeepsItsScore() throws Exception {
        synchronized (vm) {
            // CopyName copies an object named "bx" and reads the copy's name. CopyScore sets a
            // scroll bar's range to 7 before copying it.
            assertEquals("", vm.resolve(vm.callByName("CopyName", null)));
            assertEquals(7, vm.callByName("CopyScore", null));
        }
    }

    @Test
    public void aBorderCenterSitsRightOfItsWestAndAColumnWithAnEmptyRowStretchesItsChildren() throws Exception {
        synchronized (vm) {
            // The border is 60 wide with left padding 5 (slot 9) and a 10-wide west, so the center
            // column begins at 5 + 10 = 15 and is 60 − 15 = 45 wide. The object after the empty
            // row is stretched from its own 30 to 45.
            LayoutContainer col = (LayoutContainer) ScriptSession.getEntry(((int[]) vm.resolve(vm.callByName("Nest", null)))[29]);
            assertArrayEquals(new int[] { 15, 45, 45 }, new int[] { col.data[3], col.data[5], ((GameObject) col.children.elementAt(1)).data[5] });
        }
    }

    @Test
    public void aScrolledGridLaidOutAgainAndAListWithOneCutItemTakeInputAgain() throws Exception {
        synchronized (vm) {
            // Grid's view is 30x24, so two rows of 30x12 cells fit, and three items make three
            // rows.
            int id = vm.callByName("Grid", null), col = vm.callByName("Col", null);
            Page grid = page(id), list = page(col);
            try {
                for (int i = 0; i < 3; i++) vm.callByName("Item", new int[] { id });
                vm.callByName("Lay", new int[] { id });
                vm.callByName("Next", new int[] { id }); // the first row leaves the view
                vm.callByName("Lay", new int[] { id });
                // After one Next and a second Lay, the point 5,101 at the top of the view hits
                // child 0, the first item. Laying out again puts it back where it takes input.
                assertSame(((GameObject) grid.children.elementAt(0)).data, vm.resolve(vm.callByName("Hit", new int[] { 5, 101 })));
                // With one item the Col page is 12 high. Solo then moves the item to y 6, so it
                // runs to 18, past the bottom edge. It scrolls to the top and focuses the page,
                // then the item, and the item must end up selected.
                vm.callByName("Item", new int[] { col });
                vm.callByName("Lay", new int[] { col });
                GameObject item = (GameObject) list.children.elementAt(0);
                vm.callByName("Solo", new int[] { col, item.data[33] });
                assertTrue(item.isSelected());
            } finally {
                ScriptSession.deactivateElement(grid);
                ScriptSession.deactivateElement(list);
            }
        }
    }

    @Test
    public void aTextWidgetDrawsItsBackgroundAtItsOffset() throws Exception {
        Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        // Everything the widget doesn't paint keeps this fill colour, which the assertion reads as
        // 0.
        GameUtil.fillRect(img.getGraphics(), 0, 0, img.getWidth(), img.getHeight());
        synchronized (vm) {
            Page page = page(vm.callByName("Boxed", null));
            holdLoop();
            RequestTask.graphics = img.getGraphics();
            ScriptSession.paintAll(img.getGraphics());
            ScriptSession.deactivateElement(page);
        }
        // Reads one row of 41 pixels, from x 5 to x 45 at y 125, within the page at y 120 and the
        // widget's 16-pixel height.
        int[] rgb = new int[41];
        img.getRGB(rgb, 0, 41, 5, 125, 41, 1);
        // The widget is 40 wide at x 0, and its red background is drawn 20 further right, covering
        // 20 to 60. So x 5 keeps the fill, while x 45 is red even though it lies past the widget's
        // own 40.
        assertArrayEquals(new int[] { 0, 0xFF0000 }, new int[] { rgb[0] & 0xFFFFFF, rgb[40] & 0xFFFFFF });
    }

    @Test
    public void wrappedTextBreaksAtTheGivenWidthNotAtItsY() throws Exception {
        Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        Graphics g = img.getGraphics();
        GameUtil.fillRect(g, 0, 0, img.getWidth(), img.getHeight());
        g.setColor(0xFFFFFF);
        synchronized (vm) {
            // g and the font are registered as handles and passed as locals 0 and 1. Wrap draws
            // the same text twice, at y 14 and y 40, each wrapped at width 160.
            vm.callByName("Wrap", new int[] { vm.register(g), vm.register(RequestTask.font) });
        }
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int h = RequestTask.font.getHeight(), lit = 0;
        // Every lit pixel must lie within one font height of y 14 or y 40. If either draw wrapped
        // at a smaller width, a second line would light pixels below its first.
        for (int i = 0; i < rgb.length; i++) {
            int y = i / img.getWidth();
            if ((rgb[i] & 0xFFFFFF) != 0) {
                lit++;
                assertTrue("a second line at y " + y, y >= 14 && y < 14 + h || y >= 40 && y < 40 + h);
            }
        }
        assertTrue(lit > 0);
    }

    @Test
    public void aBlockingPageHidesThePageBelowFromTicksUntilMadeTransparent() throws Exception {
        // Two(): a page with a tick handler (Tick, param data[18]) under one with a paint param (data[20]);
        // Block(page, flag): native 0x1293
        String two = ints(40) + st(0) + i8(1) + loc(0) + put(18) + loc(0) + i8(0) + atom(0, 0) + nat(0x1230, 3, true) + st(1)
                + loc(1) + atom(0, 1) + nat(0x1213, 2, false) + loc(1) + nat(0x1232, 1, false)
                + ints(40) + st(2) + i8(1) + loc(2) + put(20) + loc(2) + i8(0) + atom(0, 0) + nat(0x1230, 3, true) + st(3)
                + loc(3) + nat(0x1232, 1, false) + loc(3) + RETV;
        // A separate session with its own globals. Tick, named by atom(0, 1), bumps global 0 each
        // time it runs, so global 0 counts ticks that reached the lower page.
        CommandChannel flags = load("tvm_flags", gz(0, new String[] { "pg", "Tick" }, events(fn("Two", 4, two),
                fn("Tick", 0, ginc(0) + RET), fn("Block", 0, loc(0) + loc(1) + nat(0x1293, 2, false) + RET))));
        try {
            int top;
            synchronized (flags) {
                top = flags.callByName("Two", null);
            }
            // Global 0 is still 0 after five frames, so the top page keeps ticks from the page
            // below.
            BundleTest.frames(5);
            assertEquals(0, flags.getValue(0));
            synchronized (flags) {
                // Block with flag 0 on the top page lets ticks through, and five more frames must
                // then raise global 0.
                flags.callByName("Block", new int[] { top, 0 });
            }
            BundleTest.frames(5);
            assertTrue(flags.getValue(0) > 0);
        } finally {
            // Closed in finally so a failed assertion doesn't leave the session running in the
            // loop.
            ScriptSession.closeByName("tvm_flags");
        }
    }
}
