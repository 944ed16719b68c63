package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Fixture extends Actor {
    public String modelFile;
    public int questId = -2;
    public boolean solid = false;
    private boolean initialized = false;

    private Fixture(int kind, int typeId, int unitId) {
        super(kind, typeId, unitId);
    }

    /**
     * Binds to the "game_npc" session and sends 10005 with the unit id. The model file name is the
     * model number plus ".ctn", so 42 gives "42.ctn".
     */
    public static Fixture create(byte kind, int typeId, int unitId, int model) {
        Fixture npc = new Fixture(kind, typeId, unitId);
        ScriptSession session = ScriptSession.findByName("game_npc");
        npc.session = session.getVm();
        npc.sendCommand(10005, new Integer(unitId));
        npc.modelFile = new StringBuffer().append(String.valueOf(model)).append(".ctn").toString();
        return npc;
    }

    public final void setSelectedNet(boolean selected) {
        super.setSelectedNet(selected);
        if (GameWorld.player.target == this) {
            this.sendCommand(10100, new Integer(1));
        }
    }

    public final void paint(Graphics g, int dx, int dy) {
        // Command 10010 is sent once, on the first paint rather than at creation.
        if (!this.initialized) {
            this.sendCommand(10010, null);
            this.initialized = true;
        }
        // Timers are painted both under and over the model. The flag selects which layer.
        this.paintTimers(g, dx, dy, true);
        super.mover.paint(g, dx, dy);
        this.paintTimers(g, dx, dy, false);
    }

    public final void update() {
        super.update();
        super.mover.update();
    }

    public final boolean isDirectional() {
        // False until the model's effect is loaded with its direction frames, and while no model
        // name has been set.
        if (this.modelFile != null) {
            return super.mover.hasActiveEffect(this.modelFile);
        }
        return false;
    }
}
