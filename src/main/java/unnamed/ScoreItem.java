package unnamed;

/**
 * Scroll bar of a LayoutContainer: its scroll position and range, where it sits and a tick
 * count, all carried over when the object is duplicated.
 */
public final class ScoreItem extends GameObject implements Countable {

    public int position;
    public int tickCount;
    public int placement;
    public int range;
    private boolean scrolling;

    public ScoreItem(ScriptSession script, int dataHandle, int[] data, String name) {
        super(script, data, name);
    }

    public final GameObject duplicate(ScriptSession script) {
        // The int passed to the constructor is not used by it, so 0 is passed.
        ScoreItem copy = new ScoreItem(script, 0, copyData(), name);
        copyTo(copy);
        copy.position = position;
        copy.tickCount = tickCount;
        copy.scrolling = scrolling;
        copy.range = range;
        copy.placement = placement;
        return copy;
    }

    public final void reset() {
        // placement and the scrolling flag are kept on reset; only position, tickCount and range
        // are cleared.
        position = 0;
        tickCount = 0;
        range = 0;
    }

    public final void scroll() {
        tickCount++;
    }

    public final void setScrollSpeed(int speed) {
    }

    public final boolean canScroll() {
        // Comes only from the flag set through setScrolling.
        return scrolling;
    }

    public final void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }
}
