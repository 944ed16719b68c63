package unnamed;

/**
 * Holder tying a template or icon to a frame index, a position, and the icon's transform and
 * anchor. The constructor sets each field once and checks none of them.
 */
final class ItemSlot {
    DataBundle template;
    Sprite icon;
    int index;
    int posX;
    int posY;
    int transform;
    int anchor;

    public ItemSlot(DataBundle template, Sprite icon, int index,
                    int posX, int posY, int transform, int anchor) {
        this.template = template;
        this.icon = icon;
        this.index = index;
        this.posX = posX;
        this.posY = posY;
        this.transform = transform;
        this.anchor = anchor;
    }
}
