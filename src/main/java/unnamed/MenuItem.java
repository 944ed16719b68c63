package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Icon actor that shows another actor's current frame.
 */
public final class MenuItem extends Actor {
    private int[] clipRect;
    private SpriteAnimation content;
    private boolean autoUpdate;
    private Actor owner;
    private static final GameUtil idSource = new GameUtil();

    private MenuItem(int id, int grid) {
        // The id argument is ignored. Every icon is an Actor with id 100 and type -2, and its grid
        // index comes from a shared counter.
        super(100, grid, -2);
    }

    public static MenuItem create(Actor source, int frameIndex) {
        // Returns null when the source has no frame to show.
        if (source == null || source.mover == null || source.mover.findReadyEffect() == null) {
            return null;
        }
        MenuItem icon;
        (icon = new MenuItem(100, idSource.nextCounter())).session = ScriptSession.findByName("game_icon").getVm();
        icon.setTitle(source.title);
        icon.owner = source;
        icon.autoUpdate = true;
        icon.content = source.mover.findReadyEffect();
        // The mover animates its own copy() of the frame. content keeps the source frame, and
        // paintContent draws that.
        icon.mover.addEffect(icon.content.copy());
        icon.mover.applyEffect(icon.content.getName(), frameIndex, 0, -1, null, true);
        icon.mover.enableEffect(icon.content.getName());
        icon.mover.setPosition(0, 0);
        return icon;
    }

    public final void followWaypoints() {
        // Drops this icon from GameWorld.spriteById by its grid index.
        Hashtable index = GameWorld.spriteById;
        index.remove(new Integer(super.gridIndex));
    }

    public final void setPosition(int x, int y) {
        super.mover.setPosition(x, y);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.clipRect = new int[]{x, y, w, h};
    }

    public final void setVisible(boolean visible) {
        super.mover.setVisible(visible);
    }

    public final void setFrame(int frame) {
        super.mover.applyEffect(this.content.getName(), frame, 0, -1, null, true);
    }

    public final void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public final int getId() {
        return super.gridIndex;
    }

    public final Actor getOwner() {
        return this.owner;
    }

    public final void update() {
        if (this.autoUpdate) {
            super.mover.update();
        }
    }

    /**
     * When a clip rectangle is set, the caller's clip is saved and restored around the draw.
     */
    public final void paintContent(Graphics g, int clipX, int clipY) {
        int clipX2 = 0;
        int clipY2 = 0;
        int clipW = 0;
        int clipH = 0;
        if (this.clipRect != null) {
            clipX2 = g.getClipX();
            clipY2 = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        this.content.drawFirstPart(g, 0, clipX, clipY);
        if (this.clipRect != null) {
            g.setClip(clipX2, clipY2, clipW, clipH);
        }
    }

    public final void paint(Graphics g, int clipX, int clipY) {
        int clipX2 = 0;
        int clipY2 = 0;
        int clipW = 0;
        int clipH = 0;
        if (this.clipRect != null) {
            clipX2 = g.getClipX();
            clipY2 = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            int[] offsets;
            // The clip rectangle is shifted by the mover offset so that it follows the sprite.
            g.setClip(this.clipRect[0] + (offsets = super.mover.getWorldBounds())[0],
                    this.clipRect[1] + offsets[1], this.clipRect[2], this.clipRect[3]);
        }

        super.mover.paint(g, clipX, clipY);
        if (this.clipRect != null) {
            g.setClip(clipX2, clipY2, clipW, clipH);
        }
    }

    public final boolean isDirectional() {
        // This follows the owner, which create always sets.
        return this.owner.isDirectional();
    }
}
