/*
 * Builds a screen icon that shows one frame of another actor's ready effect. create copies that
 * effect into the icon's own mover, binds the icon to the game_icon script session and keeps the
 * source as owner; setFrame later switches frames by the effect's name. Drawing goes either
 * through the mover with paint or straight through the stored effect with paintContent, each
 * optionally cut to clipRect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends Actor {
    /**
     * Null means no clipping; it is set only by setClip.
     */
    private int[] clipRect;
    private SpriteAnimation content;
    private boolean autoUpdate;
    private Actor owner;
    /**
     * One counter serves all icons, so each icon takes the next type id in sequence.
     */
    private static final GameUtil idSource = new GameUtil();

    private MenuItem(int kind, int typeId) {
        // The kind argument is ignored. Every icon is an Actor of kind 100 with unit id -2, and its
        // type id comes from a shared counter.
        super(100, typeId, -2);
    }

    /**
     * Returns null when the source is null or has no mover or no ready effect. Otherwise the icon
     * starts at position 0,0 showing frameIndex.
     */
    public static MenuItem create(Actor source, int frameIndex) {
        if (source == null || source.mover == null || source.mover.findReadyEffect() == null) {
            return null;
        }
        MenuItem icon;
        (icon = new MenuItem(100, idSource.nextCounter())).session = ScriptSession.findByName("game_icon").getVm();
        icon.setTitle(source.title);
        icon.owner = source;
        icon.autoUpdate = true;
        icon.content = source.mover.findReadyEffect();
        icon.mover.addEffect(icon.content.copy());
        icon.mover.applyEffect(icon.content.getName(), frameIndex, 0, -1, null, true);
        icon.mover.enableEffect(icon.content.getName());
        icon.mover.setPosition(0, 0);
        return icon;
    }

    public final void release() {
        // Drops this icon from GameWorld.spriteById by its type id.
        GameWorld.spriteById.remove(new Integer(super.typeId));
    }

    public final void setPosition(int x, int y) {
        super.mover.setPosition(x, y);
    }

    /**
     * In paint the rectangle is offset by the mover's world bounds, but in paintContent it is used
     * as absolute coordinates.
     */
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
        return super.typeId;
    }

    public final Actor getOwner() {
        return this.owner;
    }

    /**
     * With autoUpdate off, the mover is not advanced between setFrame calls.
     */
    public final void update() {
        if (this.autoUpdate) {
            super.mover.update();
        }
    }

    /**
     * Draws the stored effect at x,y, ignoring the mover's position, and restores the previous
     * clip afterwards.
     */
    public final void paintContent(Graphics g, int x, int y) {
        int savedClipX = 0;
        int savedClipY = 0;
        int clipW = 0;
        int clipH = 0;
        if (this.clipRect != null) {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
        }
        this.content.drawFirstPart(g, 0, x, y);
        if (this.clipRect != null) {
            g.setClip(savedClipX, savedClipY, clipW, clipH);
        }
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        int savedClipX = 0;
        int savedClipY = 0;
        int clipW = 0;
        int clipH = 0;
        if (this.clipRect != null) {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            int[] bounds;
            // The clip origin follows the mover's bounds: clipRect {2, 3, 16, 16} with bounds
            // starting at (100, 50) clips to (102, 53, 16, 16).
            g.setClip(this.clipRect[0] + (bounds = super.mover.getWorldBounds())[0],
                    this.clipRect[1] + bounds[1], this.clipRect[2], this.clipRect[3]);
        }

        super.mover.paint(g, cameraX, cameraY);
        if (this.clipRect != null) {
            g.setClip(savedClipX, savedClipY, clipW, clipH);
        }
    }

    public final boolean isDirectional() {
        // This follows the owner, which create always sets.
        return this.owner.isDirectional();
    }
}
