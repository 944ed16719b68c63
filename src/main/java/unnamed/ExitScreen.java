package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Non-cancelable screen actor driven by the "game_exit" script.
 */
public final class ExitScreen extends Actor {

    public boolean exitEnabled = false;

    private ExitScreen(int sendType, int sourceId, int cellValue) {
        // The actor is always sent type 99, whatever sendType value is passed.
        super(99, sourceId, cellValue);
    }

    public static ExitScreen create(String caption, int x, int y, int sourceId) {
        // sourceId indexes the current map's cellData, so it must be a valid cell index there.
        ExitScreen e = new ExitScreen(99, sourceId, GameWorld.currentMap.cellData[sourceId]);
        e.setLabel(caption);
        e.element = ScriptSession.findByName("game_exit").getVm();
        e.sendCommand(10005, new int[] { x, y });
        e.sendCommand(10010, null);
        return e;
    }

    public final void release() {
        super.release();
        // The world is reset after the base release.
        world.reset();
    }

    public final void paint(Graphics g, int x, int y) {
        paintLayer(g, x, y, true);
        // The world is painted between the two layer passes, so it appears above the first pass
        // and below the second.
        world.render(g, x, y);
        paintLayer(g, x, y, false);
    }

    public final boolean isCancelable() {
        return false;
    }
}
