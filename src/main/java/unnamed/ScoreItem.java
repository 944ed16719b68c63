package unnamed;

/**
 * Scripted object holding a set of counters and a flag that are carried
 * over when the object is duplicated.
 */
public final class ScoreItem extends GameObject implements Countable {

    public int lives;
    public int hits;
    public int level;
    public int score;
    private boolean visible2;

    public ScoreItem(ScriptSession script, int placementSize, int[] data, String name) {
        super(script, data, name);
    }

    public final GameObject duplicate(ScriptSession script) {
        // The int passed to the constructor is not used by it, so 0 is passed.
        ScoreItem copy = new ScoreItem(script, 0, copyData(), name);
        copyTo(copy);
        copy.lives = lives;
        copy.hits = hits;
        copy.visible2 = visible2;
        copy.score = score;
        copy.level = level;
        return copy;
    }

    public final void reset() {
        // level and the visibility flag are kept on reset; only lives, hits and score are cleared.
        lives = 0;
        hits = 0;
        score = 0;
    }

    public final void scroll() {
        hits++;
    }

    public final void setScrollSpeed(int ticks) {
    }

    public final boolean canScroll() {
        // Visibility comes only from the flag set through setScrolling.
        return visible2;
    }

    public final void setScrolling(boolean visible) {
        this.visible2 = visible;
    }
}
