/*
 * Draws a box each tick. When an ancestor overflows, it first clips to the rect from
 * computeClipRect. It then draws the background rectangles and the corner icon over x
 * data[31]+data[7], y data[32]+data[8], width data[5] and height data[6], and ends by resetting
 * the clip to the full screen.
 */
package unnamed;

/**
 * Box that draws a nested-rectangle background and an icon in its corners.
 */
public final class ImageBox extends GameObject implements Tickable {
    public int[] background;
    public Sprite icon;
    public int iconFrame;

    public ImageBox(ScriptSession host, int dataHandle, int[] state, String name) {
        super(host, state, name);
    }

    /**
     * The copy shares the icon sprite but gets its own background array, so later edits to one
     * box's background leave the other's alone.
     */
    public final GameObject duplicate(ScriptSession host) {
        ImageBox copy = new ImageBox(host, 0, this.copyData(), this.name);
        this.copyTo(copy);
        copy.icon = this.icon;
        copy.iconFrame = this.iconFrame;
        if (this.background != null) {
            copy.background = new int[this.background.length];
            System.arraycopy(this.background, 0, copy.background, 0, copy.background.length);
        }
        return copy;
    }

    public final void tick() {
        if (this.hasOverflowingAncestor()) {
            this.computeClipRect(super.clipRect);
            RequestTask.graphics.setClip(super.clipRect[0], super.clipRect[1], super.clipRect[2], super.clipRect[3]);
        }
        if (this.background != null) {
            GameUtil.drawNestedRects(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.background);
        }
        if (this.icon != null) {
            GameUtil.drawCornerSprites(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.icon, this.iconFrame);
        }
        // The clip goes back to the whole screen so later draws in the frame are not cut to this
        // box's clip.
        RequestTask.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
}
