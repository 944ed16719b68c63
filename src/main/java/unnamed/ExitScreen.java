package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map exit actor, without per-direction animations, driven by the "game_exit" script.
 */
public final class ExitScreen extends Actor {

    public boolean exitEnabled = false;

    private ExitScreen(int sendType, int sourceId, int cellValue) {
        // The actor is always sent type 99, whatever sendType value is passed.
        super(99, sourceId, cellValue);
    }

    public static ExitScreen create(String caption, int x, int y, int sourceId) {
        // sourceId indexes the current map's exit table, so it must be a valid exit index there.
        ExitScreen e = new ExitScreen(99, sourceId, GameWorld.currentMap.exitIds[sourceId]);
        e.setTitle(caption);
        e.session = ScriptSession.findByName("game_exit").getVm();
        e.sendCommand(10005, new int[] { x, y });
        e.sendCommand(10010, null);
        return e;
    }

    public final void update() {
        super.update();
        // The body is updated after the base update.
        mover.update();
    }

    public final void paint(Graphics g, int x, int y) {
        paintTimers(g, x, y, true);
        // The body is painted between the two layer passes, so it appears above the first pass
        // and below the second.
        mover.paint(g, x, y);
        paintTimers(g, x, y, false);
    }

    public final boolean isDirectional() {
        return false;
    }
}
