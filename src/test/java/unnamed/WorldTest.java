/*
 * Builds one game world for all tests and drives it from the test thread. buildWorld caches empty
 * scripts under the world's script names, loads the screen and role scripts, and sends a palette
 * packet. It then caches a generated map archive, queues steps 4 and 5 on the resource worker,
 * waiting for each step's result, and finally loads map 0x10. The tests share this world, so units
 * and positions carry over between them. Packets enter through send and frames advance through
 * tick. load switches maps with packet 134 followed by steps 6 and 7. The archive is built in
 * memory by archive, head and gzip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/**
 * The world as the scripts drive it: Host steps 4-7 build it from a map archive in the download
 * cache, server packets go through the game loop, and so do the file chunks of the server's
 * stand-in. A screen script ("tw_screen", kind 1) stays over the world, so the loop stops updating
 * it (GameWorld.isReady) and the tests tick it themselves.
 */
public class WorldTest {
    /**
     * The same name is used to cache the archive and to queue step 6, which reads it from the
     * cache.
     */
    static final String ARCHIVE = "tw.map";

    @BeforeClass
    public static void buildWorld() throws Exception {
        Emulator.start();
        // A script with no strings and no callbacks, so each name the world steps load exists but
        // does nothing.
        byte[] idle = Etf.gz(0, new String[0], Etf.events());
        for (String s : new String[] { "game_world", "game_panel", "game_role", "game_netplayer", "game_npc" }) {
            Etf.cache(s, idle);
        }
        // Cap(actor, text, ms): shows the actor (native 20482) with a timed caption (24678)
        // Ctr(font): phase 3 (22017), the status line off the layers (22066), the font (22018), two counters (22051)
        // whose timer has run out; gives the second's id
        String counter = Etf.i8(5) + Etf.loc(1) + Etf.i8(0) + Etf.i8(10) + Etf.i8(10) + Etf.i8(0) + Etf.i32(-7) + Etf.i8(1);
        Etf.cache("tw_screen", Etf.gz(0, new String[0], Etf.events(Etf.fn("Cap", 0, Etf.loc(0) + Etf.i8(1)
                + Etf.nat(20482, 2, false) + Etf.loc(0) + Etf.loc(1) + Etf.loc(2) + Etf.nat(24678, 3, false) + Etf.RET),
                Etf.fn("Ctr", 1, Etf.i8(3) + Etf.nat(22017, 1, false) + Etf.i8(0) + Etf.i8(0) + Etf.i8(0) + Etf.i8(0) + Etf.i8(0)
                        + Etf.i8(100) + Etf.nat(22066, 6, false) + Etf.loc(0) + Etf.nat(22018, 1, true) + Etf.st(1)
                        + counter + Etf.nat(22051, 8, false) + counter + Etf.nat(22051, 8, true) + Etf.RETV))));
        ScriptSession.loadScript("tw_screen", (byte) 1);
        for (String s : new String[] { "game_role", "game_netplayer", "game_npc" }) ScriptSession.loadScript(s, (byte) 0);
        // A fresh entity table is set up before any unit packet arrives.
        GameWorld.entityTable = new OrderedMap(); // native 4919
        DataPacket palette = new DataPacket(0);
        int[] layout = new int[16];
        layout[7] = 100;
        palette.writeIntArray(new int[32]);
        palette.writeIntArray(layout);
        // Goes to dispatchMessage directly instead of through dispatchMessageQueued as send does.
        // The palette holds 32 ints followed by a 16-int layout with slot 7 set to 100.
        GameWorld.dispatchMessage(palette); // native 21766
        GameConfig.resources.cache.put(ARCHIVE, archive(), 0); // a downloaded file, cached as Host 110 does
        // The archive is in the cache before step 4 is queued, so the worker finds it.
        GameConfig.resources.flush(true);
        Object old = GameConfig.gameWorld;
        GameConfig.resources.worker.enqueue((byte) 4, "", null); // native 4870, as the scripts queue steps
        // Step 4 replaces GameConfig.gameWorld, so the old reference is kept to detect the change,
        // with a five-second limit.
        await(() -> GameConfig.gameWorld != old);
        DataPacket role = new DataPacket(0);
        role.writeInt(9);
        role.writeString("me");
        role.writeByte((byte) 0);
        role.writeInt(12);
        role.writeInt(12);
        role.writeInt(0);
        role.writeInt(3);
        // finishWriting completes the packet before step 5 reads it from the world's instance map
        // under "game_role_create".
        role.finishWriting();
        TargetSelector before = GameWorld.player;
        GameWorld.instance.put("game_role_create", role);
        GameConfig.resources.worker.enqueue((byte) 5, "", null);
        await(() -> GameWorld.player != before);
        // Every test starts with map 0x10 loaded and the player at 12,12.
        load(0x10, 12, 12);
    }

    @AfterClass
    public static void lift() {
        ScriptSession.closeScript("tw_screen");
    }

    @Test
    public void aMapArchiveLoadsThroughTheHostStepsAndThePlayerWalksAroundAWall() throws Exception {
        // Reloading puts the player back at 12,12, whatever an earlier test did.
        load(0x10, 12, 12);
        // map version 0 with the archive index 1 above it
        assertEquals(0x10, GameWorld.getCurrentMapId());
        assertEquals(1, GameWorld.archiveIndex);
        TargetSelector p = GameWorld.player;
        // Map 0 is 5x3 tiles of 16, so 80x48, and its wall covers x 32 to 48 above y 32. A route
        // from 12,12 to 68,12 has to dip into the bottom row, which lowest checks.
        assertTrue(p.planRoute(12, 12, 68, 12, 0, 45, -1, null, false));
        int lowest = 0;
        // Up to 300 frames while the player is still moving. Every position is checked against the
        // wall box.
        for (int i = 0; i < 300 && p.moving; i++) {
            tick();
            int x = p.mover.getPosX(), y = p.mover.getPosY();
            assertFalse("in the wall at " + x + "," + y, x >= 32 && x < 48 && y < 32);
            lowest = Math.max(lowest, y);
        }
        assertEquals(68, p.mover.getPosX());
        assertEquals(12, p.mover.getPosY());
        assertTrue("went under the wall", lowest >= 32);
    }

    @Test
    public void serverUnitPacketsCreatePlaceAndRemoveUnits() throws Exception {
        // Model −1 writes no short, the form used for characters.
        send(unit(193, 1, 7, 501, -1)); // a character of type 7 appears
        tick();
        Character c = GameWorld.getCharacterById(501);
        assertEquals(7, c.typeId);
        // With kind 1, place writes header 0x81 in packet 195, followed by the current map id and
        // the position.
        send(place(1, 501, 20, 40));
        tick();
        assertEquals(20, c.mover.getPosX());
        assertEquals(40, c.mover.getPosY());
        // A 194 batch starts with its entry count (2), followed by that many entries in the same
        // form as a single unit packet.
        DataPacket batch = new DataPacket(194);
        batch.writeByte((byte) 2);
        entry(batch, 3, 9, 601, 42); // a fixture with model 42 appears
        entry(batch, 0x81, 7, 501, -1); // the character leaves
        send(batch);
        tick();
        assertFalse(GameWorld.allActors.contains(c));
        // The fixture's model number 42 names its model file, "42.ctn".
        assertEquals("42.ctn", GameWorld.getFixtureById(601).modelFile);
        send(unit(193, 1, 7, 502, -1));
        tick();
        assertNotNull(GameWorld.getCharacterById(502));
        // Packet 114 carries only the unit id and removes that unit.
        DataPacket remove = new DataPacket(114);
        remove.writeInt(502);
        send(remove);
        tick();
        assertNull(GameWorld.getCharacterById(502));
    }

    @Test
    public void onlyQualifyingUnitsAreTargets() throws Exception {
        TargetSelector p = GameWorld.player;
        send(unit(193, 5, 3, 701, 1));
        // The fixture is placed 8 to the player's left, near enough to be picked as the target
        // once it qualifies.
        send(place(5, 701, p.mover.getPosX() - 8, p.mover.getPosY()));
        tick();
        Fixture f = GameWorld.getFixtureById(701);
        // A fixture is not a target until ready is set, and a frame has to run before the renderer
        // sees the change.
        assertNull("not ready", GameWorld.renderer.findSelectedTarget());
        f.ready = true;
        tick();
        assertSame(f, GameWorld.renderer.findSelectedTarget());
        f.blocking = true;
        // Setting blocking takes it out of the pick immediately, with no tick needed.
        assertNull("blocking", GameWorld.renderer.findSelectedTarget());
        f.blocking = false;
        send(unit(193, 1, 7, 702, -1));
        tick();
        Character c = GameWorld.getCharacterById(702);
        // A character on the player's team qualifies, and a fixture does not. The next checks show
        // that another team or the removed flag each disqualify it.
        assertTrue(TargetSelector.isTargetable(c));
        assertFalse(TargetSelector.isTargetable(f));
        c.team = (byte) (p.team + 1);
        assertFalse("other team", TargetSelector.isTargetable(c));
        c.team = p.team;
        c.removed = true;
        assertFalse("removed", TargetSelector.isTargetable(c));
    }

    @Test
    public void aTimedMoveFollowsItsSpeedAndEndsOnItsTarget() throws Exception {
        Actor2 body = Character.create(0, 801).mover;
        body.setPosition(0, 0);
        // At speed 200 per second, 100 units take 500 ms. At 200 ms the body must be partway, and
        // at 600 ms it must be at 100 and inactive.
        body.moveTowards(100, 0, 0, 0, 200, body.mover.actor); // 500 ms
        Thread.sleep(200);
        body.update();
        assertTrue("on the way: " + body.getPosX(), body.getPosX() > 0 && body.getPosX() < 100);
        Thread.sleep(400);
        body.update();
        assertEquals(100, body.getPosX());
        assertFalse(body.mover.active);
        // slowed by half: the same move takes 1000 ms and must not run past the target meanwhile
        body.setPosition(0, 0);
        // A bonus of −50 halves the speed, so the same move takes 1000 ms. At 700 ms it must be
        // past 0 and still short of 100.
        body.setSpeedBonus(-50);
        body.moveTowards(100, 0, 0, 0, 200, body.mover.actor);
        Thread.sleep(700);
        body.update();
        assertTrue("slowed: " + body.getPosX(), body.getPosX() > 0 && body.getPosX() < 100);
    }

    @Test
    public void aLeadMoveAtThreeDegreesHeadsThreeDegreesOffTheXAxis() throws Exception {
        Actor2 body = Character.create(0, 802).mover;
        body.setPosition(0, 0);
        // from where the target is now, the move leads GameConfig.stepDistance (24) along the angle
        body.startMovement(0, 0, 0, 0, true, 3, RequestTask.getCurrentTime(), 200, body.mover.actor, false, -1);
        // Integer division gives 24 × 9986 / 10000 = 23 and 24 × 523 / 10000 = 1.
        assertEquals(24 * 9986 / 10000, body.mover.targetX);
        assertEquals(24 * 523 / 10000, body.mover.targetY);
    }

    @Test
    public void aQueuedRemovalDropsTheUnitsKeyOrHandsItToAUnitThatSharesIt() throws Exception {
        DataPacket batch = new DataPacket(194);
        batch.writeByte((byte) 3);
        // 911 and 912 share type 77, while 913 is alone under type 78.
        entry(batch, 1, 77, 911, -1);
        entry(batch, 1, 77, 912, -1);
        entry(batch, 1, 78, 913, -1);
        send(batch);
        tick();
        // removeActor only queues the removal, so the unit and its key go only on the next tick.
        GameWorld.removeActor(GameWorld.findActorByKey(1, 78)); // queued, as native 21783 does
        tick();
        assertNull(GameWorld.getCharacterById(913));
        assertNull(GameWorld.findActorByKey(1, 78));
        // 912 holds type 77's key. Once it is removed, the key must pass to 911, the remaining
        // unit of that type.
        GameWorld.removeActor(GameWorld.getCharacterById(912)); // the one that type 77's key finds
        tick();
        assertSame(GameWorld.getCharacterById(911), GameWorld.findActorByKey(1, 77));
    }

    @Test
    public void aTerrainPickNeverTakesAFrameOfWeightZero() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("PIE"); // an indexed sheet: one palette of one colour, two 1x1 frames
        o.writeByte(1);
        o.writeInt(1);
        o.writeInt(0);
        o.writeInt(0xFF00FF00);
        o.writeByte(2);
        for (int i = 0; i < 2; i++) {
            o.writeInt(7);
            o.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0 });
        }
        // Frame 0 has weight 0, so the pick must return frame 1 every time.
        o.writeInt(0); // frame 0: group 0, weight 0
        o.writeInt(1); // frame 1: group 0, weight 1
        WeightedSelector layer = new WeightedSelector(b.toByteArray());
        layer.buildGroups();
        assertEquals(1, layer.pick(new RandomGen(), 15)[0]);
    }

    @Test
    public void emptyTerrainIsOpenWhileFlaggedTerrainAndMapObjectsBlock() throws Exception {
        // Seed 0x11 selects "1.m", the 6x6 terrain map.
        load(0x11, 88, 88);
        WorldMap m = GameWorld.renderer;
        assertNotNull("empty cell (tile -1)", m.findPath(11, 11, 6, 6, 1));
        assertNull("terrain 1, flagged in /tile.ts", m.findPath(11, 11, 1, 1, 1));
        assertNull("inside the object's drawn bounds", m.findPath(11, 11, 9, 3, 1));
        assertNull("off the grid", m.findPath(11, 11, 12, 5, 1));
    }

    @Test
    public void aScriptServedFromAFolderComesInChunksOutOfOrderAndIsLoaded() throws Exception {
        File folder = Files.createTempDirectory("served").toFile();
        Files.write(new File(folder, "tw_dl.etf").toPath(), Etf.gz(0, new String[0], Etf.events()));
        // Port 0 lets the server take any free port, which getPort then reports.
        GameServer server = new GameServer(0, folder, 16); // the last chunk first
        new Thread(server).start();
        // Any earlier connection is closed first so the new RequestTask owns the socket. run() is
        // called directly, on the test thread.
        RequestTask.closeConnection();
        new RequestTask("socket://127.0.0.1:" + server.getPort(), 1, null, false).run(); // native 8216
        try {
            Logger.requestFile("tw_dl.etf");
            await(() -> ScriptSession.findByName("tw_dl") != null);
            // Once the chunks are assembled and the script is loaded, no partial data for the file
            // remains.
            assertFalse(GameConfig.resources.partialData.containsKey("tw_dl.etf"));
        } finally {
            ScriptSession.closeScript("tw_dl");
            RequestTask.closeConnection();
        }
    }

    @Test
    public void aCaptionIsDrawnInItsBoxAndTheOverlaysGoOnNextFrame() throws Exception {
        CommandChannel vm = ScriptSession.findByName("tw_screen").getVm();
        Image img = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        synchronized (vm) {
            // Cap shows the player with the caption "hello" for 5000 ms. The loop is parked while
            // the test renders, so only these two frames draw.
            vm.callByName("Cap", new int[] { vm.register(GameWorld.player), vm.register("hello"), 5000 });
            ScriptPageTest.holdLoop();
            for (int frame = 0; frame < 2; frame++) {
                tick();
                Graphics g = img.getGraphics();
                GameUtil.fillRect(g, 0, 0, img.getWidth(), img.getHeight());
                GameWorld.render(g, 0, 0);
            }
        }
        // the box's pale fill, drawn again on the second frame (within the map's clip)
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int pale = 0;
        // Counts pixels whose red and green are both above 100, the box's pale fill, in the second
        // frame's image.
        for (int c : rgb) if ((c >> 16 & 0xFF) > 100 && (c >> 8 & 0xFF) > 100) pale++;
        assertTrue(pale > 0);
    }

    @Test
    public void countersRunningOutInOneFrameAreAllPaintedAndRemoved() throws Exception {
        CommandChannel vm = ScriptSession.findByName("tw_screen").getVm();
        // The current phase is saved because Ctr sets phase 3. The finally block restores it for
        // the other tests.
        byte phase = GameWorld.eventHub.phase;
        synchronized (vm) {
            try {
                ScriptPageTest.holdLoop();
                int id = vm.callByName("Ctr", new int[] { vm.register(new Sprite("textbox.png")) });
                // Before any render, the second counter's bounds start at x 10. After one render
                // they read −1, so it was painted and removed in the same frame.
                assertEquals(10, GameWorld.eventHub.getElementBounds(id)[0]);
                GameWorld.render(Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight).getGraphics(), 0, 0);
                assertEquals(-1, GameWorld.eventHub.getElementBounds(id)[0]);
            } finally {
                GameWorld.eventHub.setPhase(phase);
            }
        }
    }

    /** Packet 134 moves the player to map (seed & 15) of the archive; the scripts then queue steps 6 and 7. */
    static void load(int seed, int x, int y) throws Exception {
        // The current renderer is kept so await can tell when steps 6 and 7 have built a new one.
        WorldMap old = GameWorld.renderer;
        DataPacket move = new DataPacket(134);
        move.writeInt(seed);
        move.writeInt(0);
        move.writeInt(x);
        move.writeInt(y);
        send(move);
        // send has already waited for the loop, so the seed is in place before the steps are
        // queued.
        assertEquals(seed, GameWorld.mapSeed);
        GameConfig.resources.worker.enqueue((byte) 6, ARCHIVE, null);
        GameConfig.resources.worker.enqueue((byte) 7, "", null);
        // cellW is checked as well, so the wait lasts until the new renderer's grid is set up, not
        // just until it exists.
        await(() -> GameWorld.renderer != null && GameWorld.renderer != old && GameWorld.renderer.cellW != 0);
        assertEquals(x, GameWorld.player.mover.getPosX());
    }

    /** One frame of the loop's world update. */
    static void tick() {
        GameWorld.updateCamera();
        GameWorld.updateWorld();
    }

    /** As the network hands packets to the loop; returns once the loop has been through them. */
    static void send(DataPacket p) throws Exception {
        // The wait needs tickCount past t + 1, two ticks. A tick already running when the packet
        // was queued may have passed the queue, so one full later tick is required.
        GameWorld.dispatchMessageQueued(p);
        int t = GameConfig.tickCount;
        await(() -> GameConfig.tickCount > t + 1);
    }

    static DataPacket unit(int type, int header, int typeId, int id, int model) throws Exception {
        DataPacket p = new DataPacket(type);
        entry(p, header, typeId, id, model);
        return p;
    }

    static void entry(DataPacket p, int header, int typeId, int id, int model) throws Exception {
        p.writeByte((byte) header);
        p.writeInt(typeId);
        p.writeInt(id);
        // The model is written only when it is 0 or more, so −1 leaves the short out.
        if (model >= 0) p.writeShort((short) model);
    }

    /** Packet 195 with only a position: map id (skin), x, y. */
    static DataPacket place(int kind, int id, int x, int y) throws Exception {
        DataPacket p = new DataPacket(195);
        // The kind is ORed with 0x80, so kind 1 gives header 0x81.
        p.writeByte((byte) (0x80 | kind));
        p.writeInt(id);
        p.writeShort((short) GameWorld.getCurrentMapId());
        p.writeShort((short) x);
        p.writeShort((short) y);
        return p;
    }

    interface Cond { boolean ok(); }

    static void await(Cond c) throws Exception {
        // A five-second limit with 20 ms polls. The assertion fails with "timed out" once the
        // limit passes.
        long end = System.currentTimeMillis() + 5000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Maps "0.m" (5x3 tiles of 16: tile 1, blocking, walls off column 2 above the bottom row) and
     * "1.m" (6x6 terrain cells: terrain 1, blocking, in the top-left cell, the rest empty; one
     * object, 16x16, at 64,16), with the tiles, two terrain layers and the object sheet.
     */
    static byte[] archive() throws Exception {
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        // A 16x16 black PNG, used for the tiles, both terrain layers and the object image.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", img);
        byte[] png = img.toByteArray();
        ByteArrayOutputStream ldf = new ByteArrayOutputStream();
        ldf.write(png);
        ldf.write(new byte[] { 0, 0, 0, 1 }); // frame 0: group 0, weight 1
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        head(o, 0, 80, 48, 0);
        // Fifteen tile bytes, row by row, for 5 columns and 3 rows. The 1s at indices 2 and 7 are
        // column 2 in rows 0 and 1.
        o.write(new byte[] { 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 });
        o.write(new byte[] { 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0 });
        byte[] map0 = gzip(b.toByteArray());
        b.reset();
        head(o, 1, 96, 96, 1);
        o.writeInt(5);
        o.writeByte(-1); // no base layer
        // Thirty-six cells for 6x6: cell 0 gets terrain 1 and the rest get 9.
        for (int i = 0; i < 36; i++) o.writeByte(i == 0 ? 1 : 9);
        // Includes the object's position, x 64 and y 16, each written as a two-byte value.
        o.write(new byte[] { 2, 0, 0, 1, 0, 0, 0, 64, 0, 16, 2, 0, 0, 0, 2, 0, 0, 0 });
        byte[] map1 = gzip(b.toByteArray());
        b.reset();
        o.write(new byte[] { 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 1 }); // part 0: one piece; group 0: one cell
        o.writeUTF("o.png");
        byte[] anp = b.toByteArray();
        String[] names = { "0.m", "1.m", "tile.pip", "tile.ts", "l0.ldf", "l1.ldf", "npc.anp", "o.png" };
        // Paired with names by index. "tile.ts" holds {0, 0, 0, 1}, the flag that makes terrain 1
        // block, and both terrain layers share the same sheet.
        byte[][] data = { map0, map1, png, { 0, 0, 0, 1 }, ldf.toByteArray(), ldf.toByteArray(), anp, png };
        b.reset();
        // The pack header is "pack", archive index 1 and the file count. All names follow, then
        // each file's data prefixed by its length, in the same order as the names.
        o.writeUTF("pack");
        o.writeInt(1); // archive index
        o.writeShort(names.length);
        for (String n : names) o.writeUTF(n);
        for (byte[] d : data) {
            o.writeInt(d.length);
            o.write(d);
        }
        return b.toByteArray();
    }

    static void head(DataOutputStream o, int version, int w, int h, int gridType) throws Exception {
        o.writeByte(version);
        o.writeUTF("m" + version);
        o.writeShort(w);
        o.writeShort(h);
        // Each map header ends with 0 exits, the value 4 and the grid type, 0 for map 0 and 1 for
        // map 1.
        o.writeByte(0); // no exits
        o.writeByte(4);
        o.writeByte(gridType);
    }

    static byte[] gzip(byte[] raw) throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(z);
        gz.write(raw);
        // Closing the stream writes the gzip trailer, so the bytes are complete before they are
        // read.
        gz.close();
        return z.toByteArray();
    }
}
