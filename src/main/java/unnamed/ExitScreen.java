package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Map exit actor, without per-direction animations, driven by the "game_exit" script.
 */
public final class ExitScreen extends Actor {

    public boolean exitEnabled = false;

    private ExitScreen(int kind, int exitIndex, int unitId) {
        // The actor is always of kind 99, whatever kind value is passed.
        super(99, exitIndex, unitId);
    }

    public static ExitScreen create(String caption, int x, int y, int exitIndex) {
        // exitIndex indexes the current map's exit table, so it must be a valid exit index there.
        ExitScreen e = new ExitScreen(99, exitIndex, GameWorld.currentMap.exitIds[exitIndex]);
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
