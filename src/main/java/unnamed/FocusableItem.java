package unnamed;

/**
 * Scripted object that shows an attached sprite below itself while it is
 * focused.
 */
public final class FocusableItem extends GameObject implements Tickable {

    public MenuItem target;
    private boolean focused;

    public FocusableItem(ScriptSession script, int dataHandle, int[] data, String name) {
        super(script, data, name);
    }

    public final GameObject duplicate(ScriptSession script) {
        FocusableItem copy = new FocusableItem(script, 0, copyData(), name);
        copyTo(copy);
        copy.target = target;
        copy.focused = focused;
        return copy;
    }

    /**
     * Attach a sprite created for the given actor, replacing the previous one
     * in the sprite table.
     */
    public final void attach(Actor owner, int arrowId) {
        if (owner != null) {
            if (target != null) {
                // The old sprite's table entry is removed before a new one is created, so a null
                // result from MenuItem.create leaves no table entry even though target still
                // refers to the old sprite.
                GameWorld.spriteById.remove(new Integer(target.getId()));
            }
            target = MenuItem.create(owner, arrowId);
            if (target != null) {
                GameWorld.spriteById.put(new Integer(target.getId()), target);
                // take over the attached sprite's width and height
                int[] rect = target.mover.getWorldBounds();
                // Fields 5 and 6 of data take the sprite's width and height, and tick uses them to
                // place the sprite.
                data[5] = rect[2];
                data[6] = rect[3];
            }
        }
    }

    public final void setActive(boolean on) {
        focused = on;
        if (target != null) {
            target.mover.setActive(on);
        }
    }

    /**
     * Keep the attached sprite centred below this object while focused.
     */
    public final void tick() {
        if (focused && target != null) {
            // x is data[31] + data[7] plus half of data[5]; y is data[32] + data[8] plus data[6].
            // The object then draws the sprite itself, so it appears only on ticks while focused.
            target.setPosition(data[31] + data[7] + data[5] / 2, data[32] + data[8] + data[6]);
            target.paint(RequestTask.graphics, 0, 0);
        }
    }
}
