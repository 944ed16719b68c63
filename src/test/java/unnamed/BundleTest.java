package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Etf.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite bundles through ResourceCache: actors ask (native 20481), the files come through
 * Logger.write, the game loop hands the bundle over (dispatchQueued) and drops unused ones
 * (flushExpired). The actors' script stores the data of each GameCommand in global "tb_cmd".
 * Files come as read locally (revision -1): a download would also wait in the worker for the
 * cache, where the worker's own request for it, if still queued, would find it a second time.
 */
public class BundleTest {
    /**
     * Shared by every test; calls into it are made holding its monitor.
     */
    static CommandChannel vm;
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        png = ResourceTest.png();
        // Pack(sprites, name): a bundle of the sprites with data from the bundled pack (native 0x31)
        cache("tb_actor", gz(0, new String[] { "tb_cmd" }, events(fn("GameCommand", 0, atom(0, 0) + loc(2) + nat(0x1006, 2, false) + RET),
                fn("Pack", 0, loc(0) + loc(1) + nat(0x31, 2, true) + RETV))));
        // loadScript gives 0 on failure, so a non-zero result means findByName can find the
        // session.
        assertTrue(ScriptSession.loadScript("tb_actor", (byte) 0) != 0);
        vm = ScriptSession.findByName("tb_actor").getVm();
    }

    @AfterClass
    public static void stop() {
        // Closes the session so other test classes do not find it.
        ScriptSession.closeByName("tb_actor");
    }

    @Test
    public void aRequestedBundleArrivesWithItsSpriteAndIsHandedToTheActor() throws Exception {
        Actor a = actor(1);
        a.addCommands(new String[] { "tb_walk" });
        // An uncached bundle starts loading as soon as an actor asks, before any file is written.
        assertTrue(ResourceCache.isBundleLoading("tb_walk"));
        // The bundle comes before its sprite, so delivery has to wait for the second write.
        Logger.write("tb_walk", -1, bundle("tb_walk.png"));
        Logger.write("tb_walk.png", -1, png);
        long end = System.currentTimeMillis() + 3000;
        while (!"tb_walk".equals(GameUtil.getGlobal("tb_cmd")) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals("tb_walk", GameUtil.getGlobal("tb_cmd"));
        assertNotNull(a.get("vmDataAnimatetb_walk"));
    }

    @Test
    public void aCachedBundleOrSpriteServesAtOnceAndABundleLeftByAllIsDroppedNextFrame() throws Exception {
        // Each actor gets its own grid number; a new actor with the same number counts as the same
        // receiver below.
        Actor a = actor(2), b = actor(3), c = actor(4);
        a.addCommands(new String[] { "tb_run" });
        Logger.write("tb_run", -1, bundle("tb_run.png"));
        Logger.write("tb_run.png", -1, png);
        delivered(a, "tb_run");
        b.addCommands(new String[] { "tb_run" });
        delivered(b, "tb_run");
        // a bundle in the record-store cache, of a sprite already held: complete as the worker reads it
        GameConfig.resources.cache.put("tb_jump", bundle("tb_run.png"), 0);
        c.addCommands(new String[] { "tb_jump" });
        delivered(c, "tb_jump");

        ResourceCache.removeListener(actor(2), "tb_run", false); // receivers match by kind and type id
        // Three frames let unused bundles be dropped, but b and c still hold tb_run, so asking
        // again is served at once.
        frames(3);
        c.addCommands(new String[] { "tb_run" });
        assertFalse(ResourceCache.isBundleLoading("tb_run"));
        ResourceCache.removeListener(b, "tb_run", false);
        ResourceCache.removeListener(c, "tb_run", false);
        // Now no actor holds tb_run, so these frames drop it and the next request starts a new
        // load.
        frames(3);
        a.addCommands(new String[] { "tb_run" });
        assertTrue(ResourceCache.isBundleLoading("tb_run"));
    }

    @Test
    public void anActorLeavingABundleStillWaitingForItsSpriteLeavesItToTheOthers() throws Exception {
        Actor a = actor(5), b = actor(6);
        b.addCommands(new String[] { "tb_hit" });
        a.addCommands(new String[] { "tb_hit" });
        Logger.write("tb_hit", -1, bundle("tb_hit.png"));
        // b leaves while the sprite is still missing; a alone must keep the bundle alive through
        // the frames below.
        ResourceCache.removeListener(b, "tb_hit", false);
        frames(3);
        Logger.write("tb_hit.png", -1, png);
        delivered(a, "tb_hit");
        // b left before delivery and gets nothing.
        assertNull(b.get("vmDataAnimatetb_hit"));
    }

    @Test
    public void aBundleWithNoSpriteIsHandedToTheActorThatAsked() throws Exception {
        Actor a = actor(7);
        a.addCommands(new String[] { "tb_none" });
        Logger.write("tb_none", -1, new byte[4]); // no parts, groups or sprite names
        // With no sprite to wait for, the bundle is complete as soon as it is read.
        delivered(a, "tb_none");
    }

    @Test
    public void aScriptBuildsABundleFromTheBundledPack() throws Exception {
        // the tests' res.pak (src/test/resources) comes before the shipped, empty one on the class path
        Sprite sprite = new Sprite(png);
        DataBundle b;
        synchronized (vm) {
            // Arguments are registered as handles, and the returned handle is resolved back to the
            // object.
            b = (DataBundle) vm.resolve(vm.callByName("Pack", new int[] { vm.register(new Object[] { sprite }), vm.register("/tb_pack") }));
        }
        assertArrayEquals(new String[] { "tb_pack.png" }, b.names);
        assertSame(sprite, b.sprites[0]);
        assertTrue(b.ready);
    }

    static Actor actor(int grid) {
        Actor a = new Actor(3, grid, 0) {
            // Painting does nothing; only the data handed to the actor is checked.
            public void paint(Graphics g, int x, int y) {}
            public boolean isDirectional() { return false; }
        };
        // Commands from this actor run in the shared tb_actor session.
        a.session = vm;
        return a;
    }

    /** No parts or groups, one sprite name. */
    static byte[] bundle(String sprite) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0);
        o.writeShort(1);
        // writeUTF puts a 2-byte length before the modified UTF-8 bytes.
        o.writeUTF(sprite);
        return b.toByteArray();
    }

    static void delivered(Actor a, String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (a.get("vmDataAnimate" + key) == null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertNotNull(a.get("vmDataAnimate" + key));
    }

    static void frames(int n) throws InterruptedException {
        // Counts game-loop ticks, however long they take, with no time limit.
        int end = GameConfig.tickCount + n;
        while (GameConfig.tickCount < end) Thread.sleep(10);
    }
}
