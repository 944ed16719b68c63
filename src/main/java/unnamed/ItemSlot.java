package unnamed;

/**
 * Holder tying a template and icon to a slot index and its rectangle. The constructor sets each
 * field once and checks none of them.
 */
final class ItemSlot {
    DataBundle template;
    Sprite icon;
    int index;
    int posX;
    int posY;
    int sizeW;
    int sizeH;

    public ItemSlot(DataBundle template, Sprite icon, int index,
                    int posX, int posY, int sizeW, int sizeH) {
        this.template = template;
        this.icon = icon;
        this.index = index;
        this.posX = posX;
        this.posY = posY;
        this.sizeW = sizeW;
        this.sizeH = sizeH;
    }
}
