package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EventHub implements KeyValueStore {
	public byte phase;

	private Vector elements;
    private Hashtable elementsById;
    private Vector hitZones;
    private Hashtable slotsByKey;
    public Vector pendingPopups;
    public Vector pendingEffects;
    private CommandChannel host;
    private ItemData cursor;
    private ItemData activePopup;
    private ItemData activeEffect;
    private Sprite[] fonts;
    public ItemData leftPanel;
    public ItemData rightPanel;
    private int leftPanelId;
    private int rightPanelId;
    private int rightPanelY;
    private Hashtable attributes;
    private int frameCounter;
    private boolean dirty;
    private Hashtable groups;
    private int scrollStep;

    private GameUtil idSource = new GameUtil();
    private GameUtil groupIdSource;

    static {
        new GameUtil();
        new Vector();
        new Hashtable();
    }

	public EventHub() {
        this.attributes = new Hashtable();
        this.groupIdSource = new GameUtil();
        this.groups = new Hashtable();
        // Starts with an empty array so that the length checks in getElementBounds and paint cases
        // 2 and 20 reject every index until fonts are added.
        this.fonts = new Sprite[0];
        this.elementsById = new Hashtable();
        this.elements = new Vector();
        this.pendingPopups = new Vector();
        this.pendingEffects = new Vector();
        this.slotsByKey = new Hashtable();
        this.hitZones = new Vector();
        this.dirty = true;
        // The cursor takes the first id from idSource and is never registered, so it is drawn as
        // an overlay and not through the sorted list.
        this.cursor = new ItemData(this.idSource.nextCounter(), (byte)17);
        this.scrollStep = 3;
    }

    /**
     * The script has to be loaded before findByName can return its session.
     */
    public final void bindPanel() {
        ScriptSession.loadScript("game_panel", (byte)0);
        this.host = ScriptSession.findByName("game_panel").getVm();
    }

    /**
     * host must have been set by bindPanel first. The script receives [handle of this hub, command
     * code, handle of o]. Both locks are held, so commands from different threads reach the VM one
     * at a time.
     */
    public final synchronized void sendCommand(final int n, final Object o) {
        synchronized (this.host) {
            final int[] array = new int[3];
            array[0] = this.host.register(this);
            array[1] = n;
            array[2] = this.host.register(o);
            this.host.callByName("GameCommand", array);
        }
    }

    public final void setPhase(final int n) {
        this.phase = (byte)n;
    }

    /**
     * Returns the new font's index. Elements refer to fonts by this index, held in cost (or in
     * payload entries), so indices must never shift.
     */
    public final int addFont(final Sprite sprite) {
        final Sprite[] fonts = new Sprite[this.fonts.length + 1];
        System.arraycopy(this.fonts, 0, fonts, 0, this.fonts.length);
        fonts[this.fonts.length] = sprite;
        this.fonts = fonts;
        return this.fonts.length - 1;
    }

    /**
     * The slot is set to null rather than removed, so the other indices stay valid. Any element
     * still pointing at it will find null there.
     */
    public final void removeFont(final int n) {
        this.fonts[n] = null;
    }

    public final int addImage(final int count, final int cost) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)0);
        itemData.count = count;
        itemData.cost = cost;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addPicture(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)1);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.offsetX = (short)n3;
        itemData.offsetY = (short)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addFrameSprite(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)2);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.level = (byte)n3;
        itemData.tier = (byte)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addPanelAlignedSprite(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)20);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.level = (byte)n3;
        itemData.tier = (byte)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    // Returns x, y, width and height of a sprite element, shifted up by the visible panels; -1 values if unknown
    public final int[] getElementBounds(final int n) {
        // Unknown ids and out-of-range font or frame indices give the all -1 result. The y shift
        // matches paint case 20.
        final ItemData itemData = (ItemData) this.elementsById.get(new Integer(n));
        final int[] bounds = { -1, -1, -1, -1 };
        if (itemData != null && itemData.cost < this.fonts.length && itemData.value < this.fonts[itemData.cost].getFrameCount()) {
            bounds[0] = itemData.width;
            bounds[1] = itemData.height;
            bounds[2] = this.fonts[itemData.cost].getFrameWidth(itemData.value);
            bounds[3] = this.fonts[itemData.cost].getFrameHeight(itemData.value);
            final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
            final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
            if (left != null && ((Vector) left.payload).size() > 0) {
                bounds[1] -= left.offsetY;
            }
            if (right != null && ((Vector) right.payload).size() > 0) {
                bounds[1] -= right.offsetY;
            }
        }
        return bounds;
    }

    public final int addOutlineRect(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)3);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.offsetX = (short)n3;
        itemData.offsetY = (short)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addFilledRect(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)4);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.offsetX = (short)n3;
        itemData.offsetY = (short)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addLine(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)5);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        // The end point is stored as a delta from the start. Example: (10,20) to (50,25) stores
        // 40,5, and case 5 adds it back.
        itemData.offsetX = (short)(n3 - n);
        itemData.offsetY = (short)(n4 - n2);
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addProgressBar(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)6);
        itemData.count = count;
        itemData.cost = cost;
        // A new bar starts full (10000 of 10000).
        itemData.value = 10000;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.offsetX = (short)n3;
        itemData.offsetY = (short)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addBox(final int count, final int cost, final int n, final int n2, final int n3, final int n4) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)19);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.offsetX = (short)n3;
        itemData.offsetY = (short)n4;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addLabel(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4, final int n5) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)7);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.level = (byte)n3;
        itemData.tier = (byte)n4;
        itemData.payload = String.valueOf(n5);
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addAnimatedSprite(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)8);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.level = (byte)n3;
        itemData.tier = (byte)n4;
        // Step and delay are the travel and time reduced by their gcd. Example: n6 = 12 and n7 = 8
        // give gcd 4, so the element moves 3 px every 2 ticks. payload[0] chooses the axis: 0
        // moves x (width), anything else moves y (height).
        final int gcd = GameUtil.gcd(n6, n7);
        final int[] source = new int[6];
        source[0] = n5;
        source[1] = n6 / gcd;
        source[2] = n7 / gcd;
        source[3] = n6;
        if (source[0] == 0) {
            source[4] = itemData.width + source[3];
        }
        else {
            source[4] = itemData.height + source[3];
        }
        // The first step is due immediately, on the next paint.
        source[5] = this.frameCounter;
        itemData.payload = source;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addCyclingSprite(final int count, final int cost, final int n, final int n2, final int n3, final int n4, final int value, final int[] payload) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)9);
        itemData.count = count;
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.level = (byte)n3;
        itemData.tier = (byte)n4;
        itemData.value = value;
        // The caller's frame array is copied, so the caller may reuse or change it afterwards.
        final int[] payload2 = new int[payload.length];
        System.arraycopy(payload, 0, payload2, 0, payload.length);
        itemData.payload = payload2;
        itemData.dirty = true;
        itemData.endTick = this.frameCounter;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addBlinkingSprite(final int cost, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)10);
        itemData.cost = cost;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        final int[] payload = new int[5];
        payload[0] = n3;
        payload[1] = n4;
        payload[2] = n5;
        payload[3] = n6;
        payload[4] = n7;
        itemData.payload = payload;
        itemData.endTick = this.frameCounter;
        // Elements are created with tier 24 as their anchor. cost starts at the given value and is
        // later changed by setBlinkColor.
        itemData.tier = 24;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final void setBlinkColor(final int cost) {
        for (int size = this.elements.size(), i = 0; i < size; ++i) {
            final ItemData itemData;
            if ((itemData = (ItemData) this.elements.elementAt(i)).flags == 10) {
                itemData.cost = cost;
            }
        }
    }

    public final int addCenteredSprite(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)11);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.tier = (byte)n3;
        // Frame size is read from fonts[cost] when the element is created, so that font must
        // already be added. The position is adjusted once here, not when painting.
        itemData.offsetX = (short)this.fonts[itemData.cost].getFrameWidth(itemData.value);
        itemData.offsetY = (short)this.fonts[itemData.cost].getFrameHeight(itemData.value);
        // tier uses the javax.microedition.lcdui.Graphics anchor bits. HCENTER (1) moves x left by
        // half the frame width, RIGHT (8) by the full width, VCENTER (2) moves y up by half,
        // BOTTOM (32) by the full height. Example: x 100 with a 20 px frame and HCENTER gives 90.
        if ((itemData.tier & 0x1) > 0) {
            final ItemData itemData2 = itemData;
            itemData2.width -= (short)(itemData.offsetX / 2);
        }
        else if ((itemData.tier & 0x8) > 0) {
            final ItemData itemData3 = itemData;
            itemData3.width -= itemData.offsetX;
        }
        if ((itemData.tier & 0x2) > 0) {
            final ItemData itemData4 = itemData;
            itemData4.height -= (short)(itemData.offsetY / 2);
        }
        else if ((itemData.tier & 0x20) > 0) {
            final ItemData itemData5 = itemData;
            itemData5.height -= itemData.offsetY;
        }
        final int[] payload = new int[4];
        payload[0] = n4;
        payload[1] = n5;
        payload[2] = n6;
        payload[3] = n7;
        itemData.payload = payload;
        this.registerElement(itemData);
        return itemData.kind;
    }

    /**
     * Keeps at most one TimedCache slot per key: an existing slot has its timing reset instead of
     * getting a second slot.
     */
    public final void updateTimer(final int value, final int n, final int n2) {
        final Integer key = new Integer(value);
        if (this.slotsByKey.containsKey(key)) {
            TimedCache.setTiming(((Integer) this.slotsByKey.get(key)).intValue(), n, n2);
        }
        else {
            this.slotsByKey.put(key, new Integer(TimedCache.addWithStart(n, n2)));
        }
    }

    public final int addCounter(final int count, final int cost, final int value, final int n, final int n2, final int n3, final int n4, final int n5) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)14);
        itemData.count = count;
        itemData.cost = cost;
        itemData.value = value;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.tier = (byte)n3;
        // n4 is kept as an Integer and passed as-is to TimedCache.getSecondsRemaining on every
        // paint. n5 is kept in an int[] and sent with command 15060 when the count reaches 0.
        itemData.payload = new Integer(n4);
        final int[] icon = new int[1];
        icon[0] = n5;
        itemData.icon = icon;
        this.registerElement(itemData);
        return itemData.kind;
    }

    /**
     * cost and value are replaced, while the position moves by the delta (n2, n3).
     */
    public final void moveElement(final int n, final int cost, final int value, final int n2, final int n3) {
        final ItemData itemData;
        if ((itemData = (ItemData) this.elementsById.get(new Integer(n))) != null) {
            itemData.cost = cost;
            itemData.value = value;
            final ItemData itemData2 = itemData;
            itemData2.width += (short)n2;
            final ItemData itemData3 = itemData;
            itemData3.height += (short)n3;
        }
    }

    public final void setProgress(final int n, final int n2, final int n3) {
        final ItemData itemData;
        if ((itemData = (ItemData) this.elementsById.get(new Integer(n))) != null && n3 > 0 && n2 <= n3) {
            // Progress is stored in units of 1/10000. Example: 3 of 4 gives 7500, and paint then
            // fills 80 * 7500 / 10000 = 60 px of an 80 px bar. The long multiply keeps n2 * 10000
            // from overflowing an int. A zero total, or a current value above the total, leaves
            // value as it was.
            itemData.value = (int)(n2 * 10000L / n3);
        }
    }

    public final void removeElement(final int n) {
        this.removeElementById(n);
    }

    /**
     * Only the registered list is emptied. Popups, effects and the cursor stay. The leftPanel and
     * rightPanel fields keep their references and are still painted by paint, but lookups by
     * leftPanelId or rightPanelId find nothing.
     */
    public final void clearElements() {
        this.elements.removeAllElements();
        this.elementsById.clear();
    }

    public final void addPopupText(final int cost, final int value, final int n, final String s, final int count, final int n2, final int n3, final int n4) {
        final ItemData activePopup = new ItemData(this.idSource.nextCounter(), (byte)15);
        activePopup.cost = cost;
        activePopup.value = value;
        activePopup.icon = new Integer(n);
        activePopup.payload = s;
        activePopup.count = count;
        if (n2 != -1) {
            activePopup.label = new int[] { n2, n3, n4 };
        }
        final ItemData itemData = activePopup;
        // Popups are queued rather than registered, so tick shows them one at a time, in the order
        // they were added.
        synchronized (this.pendingPopups) {
            this.pendingPopups.addElement(itemData);
        }
        // The calling thread pauses 5 ms after each enqueue. An interrupt during the sleep is
        // caught, and the thread's interrupted status is cleared.
        try {
            Thread.sleep(5L);
        }
        catch (InterruptedException ex) {}
    }

    public final void addPopupText(final int n, final int n2, final int n3, final String s, final int n4) {
        this.addPopupText(n, n2, n3, s, n4, -1, -1, -1);
    }

    /**
     * Stores the number as its decimal String, which case 7 draws as sprite text.
     */
    public final void setLabelText(final int n, final int n2) {
        final ItemData itemData;
        if ((itemData = (ItemData) this.elementsById.get(new Integer(n))) != null) {
            itemData.payload = String.valueOf(n2);
        }
    }

    public final int addFormattedText(final String payload, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int count) {
        final ItemData itemData = new ItemData(this.idSource.nextCounter(), (byte)18);
        itemData.payload = payload;
        itemData.width = (short)n;
        itemData.height = (short)n2;
        itemData.tier = (byte)n4;
        // icon layout: [0] selects the flag passed to drawRichLines, [1] == 1 enables panel
        // anchoring, [2] and [3] are the two draw arguments, [4] is the extra gap for anchoring.
        final int[] icon = new int[5];
        icon[0] = n5;
        icon[1] = n6;
        icon[2] = n7;
        icon[3] = n8;
        icon[4] = n3;
        itemData.icon = icon;
        itemData.count = count;
        this.registerElement(itemData);
        return itemData.kind;
    }

    public final int addFormattedTextLine(final String payload, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int count) {
        return this.addFormattedText(payload, n, n2, n3, n4, n5, n6, n7, n8, count);
    }

    public final void addEffect(final int cost, final int value, final int n, final int n2, final int n3, final int count) {
        final ItemData pendingEffect = new ItemData(this.idSource.nextCounter(), (byte)16);
        pendingEffect.cost = cost;
        pendingEffect.value = value;
        final int[] source = new int[3];
        source[0] = n;
        source[1] = n2;
        source[2] = n3;
        pendingEffect.payload = source;
        pendingEffect.count = count;
        final ItemData itemData = pendingEffect;
        synchronized (this.pendingEffects) {
            this.pendingEffects.addElement(itemData);
        }
        try {
            Thread.sleep(5L);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * b becomes the element's flags, so it picks the paint case (addListPanel uses 12). Calling
     * this again records the new id for layout, but the earlier panel stays registered.
     */
    public final int addLeftPanel(final int n, final int n2, final int n3, final int n4, final int count, final int startTick, final int cost, final byte b) {
        this.leftPanel = new ItemData(this.idSource.nextCounter(), b);
        this.leftPanel.count = count;
        this.leftPanel.width = (short)n;
        this.leftPanel.height = (short)n2;
        this.leftPanel.offsetX = (short)n3;
        this.leftPanel.offsetY = (short)n4;
        this.leftPanel.startTick = startTick;
        this.leftPanel.cost = cost;
        this.leftPanel.payload = new Vector();
        this.leftPanel.icon = new Vector();
        this.registerElement(this.leftPanel);
        return this.leftPanelId = this.leftPanel.kind;
    }

    public final int addListPanel(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        return this.addLeftPanel(n, n2, n3, n4, n5, n6, n7, (byte)12);
    }

    public final int addRightPanel(final int n, final int n2, final int n3, final int n4, final int count, final int startTick, final int cost) {
        this.rightPanel = new ItemData(this.idSource.nextCounter(), (byte)13);
        this.rightPanel.count = count;
        this.rightPanel.width = (short)n;
        this.rightPanel.height = (short)n2;
        this.rightPanel.offsetX = (short)n3;
        this.rightPanel.offsetY = (short)n4;
        this.rightPanel.startTick = startTick;
        this.rightPanel.cost = cost;
        this.rightPanel.payload = new Vector();
        this.rightPanel.icon = new Vector();
        this.registerElement(this.rightPanel);
        this.rightPanelId = this.rightPanel.kind;
        // rightPanelY keeps the y the panel was created with. getRightPanelBottom reads it.
        this.rightPanelY = this.rightPanel.height;
        return this.rightPanel.kind;
    }

    public final void setLeftPanelCost(final int cost) {
        this.leftPanel.cost = cost;
    }

    public final void setRightPanelCost(final int cost) {
        this.rightPanel.cost = cost;
    }

    public final void appendText(final int n, final String s, final int n2, final int n3) {
        int n4;
        // Nothing is added once GameWorld.getMessageQueueSize() reaches n3.
        if ((n4 = GameWorld.getMessageQueueSize()) >= n3) {
            return;
        }
        // This replaces the leftPanel field with the element registered under n. That element must
        // exist and carry a Vector payload.
        this.leftPanel = (ItemData) this.elementsById.get(new Integer(n));
        final String s2 = s;
        for (int size = ((Vector) this.leftPanel.payload).size(), i = 0; i < size; ++i) {
            // entries may already be laid out as Vectors, so compare without casting
            if (s2.equals(((Vector) this.leftPanel.payload).elementAt(i))) {
                return;
            }
        }
        if (this.leftPanel.flags == 12) {
            // The scroll clock resets only when the list was empty, so an entry already moving is
            // not restarted by a new arrival.
            if (((Vector) this.leftPanel.payload).size() == 0) {
                this.leftPanel.endTick = this.frameCounter;
            }
            ((Vector) this.leftPanel.payload).addElement(s2);
            ((Vector) this.leftPanel.icon).addElement(new Integer(n2));
        }
        else {
            // Text for the right panel is wrapped to the panel width (offsetX). Each wrapped line
            // is appended with the same colour argument n2.
            final String[] markupLines = GameUtil.toMarkupLines(s, this.rightPanel.offsetX, RequestTask.font);
            final Vector[] array = new Vector[markupLines.length];
            for (int j = 0; j < array.length; ++j) {
                array[j] = GameUtil.layoutRichText(markupLines[j], 100000, RequestTask.font, true);
            }
            for (int k = 0; k < markupLines.length; ++k) {
                ((Vector) this.rightPanel.payload).addElement(array[k]);
                ((Vector) this.rightPanel.icon).addElement(new Integer(n2));
            }
            this.rightPanel.endTick = this.frameCounter;
        }
        // The left panel sits right on top of the right panel when the right panel has lines,
        // otherwise on top of its bottom edge. Example: right y 280, right height 40, left height
        // 20 gives left y 260 with lines and 300 without.
        if (((Vector) this.rightPanel.payload).size() > 0) {
            this.leftPanel.height = (short)(this.rightPanel.height - this.leftPanel.offsetY);
        }
        else {
            this.leftPanel.height = (short)(this.rightPanel.height + this.rightPanel.offsetY - this.leftPanel.offsetY);
        }
    }

    public final void setRightText(final int n, final String s, final int n2, final int n3) {
        int n4;
        // Nothing is added once GameWorld.getEventQueueSize() reaches n3.
        if ((n4 = GameWorld.getEventQueueSize()) >= n3) {
            return;
        }
        this.rightPanel = (ItemData) this.elementsById.get(new Integer(n));
        final String[] markupLines = GameUtil.toMarkupLines(s, this.rightPanel.offsetX, RequestTask.font);
        final Vector[] array = new Vector[markupLines.length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = GameUtil.layoutRichText(markupLines[i], 100000, RequestTask.font, true);
        }
        for (int j = 0; j < markupLines.length; ++j) {
            ((Vector) this.rightPanel.payload).addElement(array[j]);
            ((Vector) this.rightPanel.icon).addElement(new Integer(n2));
        }
        this.rightPanel.endTick = this.frameCounter;
        this.leftPanel.height = (short)(this.rightPanel.height - this.leftPanel.offsetY);
    }

    public final void setCursor(final int n, final int n2, final int cost, final int value, final int tier, final int count) {
        this.cursor.width = (short)n;
        this.cursor.height = (short)n2;
        this.cursor.payload = buildStatusText();
        this.cursor.cost = cost;
        this.cursor.value = value;
        this.cursor.tier = (byte)tier;
        this.cursor.count = count;
    }

    public final void freeSlot(final int n) {
        this.releaseSlot(n);
    }

    /**
     * The id must be registered: an unknown id makes the lookup return null, and the first
     * assignment then throws NullPointerException.
     */
    public final void setPosition(final int n, final short width, final short height) {
        final ItemData itemData = (ItemData) this.elementsById.get(new Integer(n));
        itemData.width = width;
        itemData.height = height;
    }

    public final void setRightPanelY(final int n) {
        // n is the bottom edge. Example: n 320 with a panel height of 40 gives y 280.
        this.rightPanel.height = (short)(n - this.rightPanel.offsetY);
        if (((Vector) this.rightPanel.payload).size() > 0) {
            this.leftPanel.height = (short)(this.rightPanel.height - this.leftPanel.offsetY);
        }
        else {
            this.leftPanel.height = (short)(this.rightPanel.height + this.rightPanel.offsetY - this.leftPanel.offsetY);
        }
    }

    public static void fillArray(final int[] array, final int i) {
        for (int j = 0; j < array.length; ++j) {
            array[j] = i;
        }
    }

    public final void addHitZone(final int value, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        final IntBox intBox = new IntBox();
        intBox.value = value;
        this.hitZones.addElement(intBox);
    }

    /**
     * Rebuilds the list without every zone whose value equals n, duplicates included.
     */
    public final void removeHitZone(final int n) {
        final int size = this.hitZones.size();
        final Vector hitZones = new Vector();
        for (int i = 0; i < size; ++i) {
            final IntBox intBox;
            if ((intBox = (IntBox) this.hitZones.elementAt(i)).value != n) {
                hitZones.addElement(intBox);
            }
        }
        this.hitZones = hitZones;
    }

    public final void notifyHitZones(final int n, final boolean b) {
        for (int size = this.hitZones.size(), i = 0; i < size; ++i) {
            this.hitZones.elementAt(i);
        }
    }

    public final void clearHitZones() {
        this.hitZones.removeAllElements();
    }

    private static String buildStatusText() {
        // With no map loaded, the status text is empty.
        if (GameWorld.currentMap == null) {
            return "";
        }
        String substring;
        // Map names are cut at the first '|' (char 124).
        if ((substring = GameWorld.currentMap.name).indexOf(124) >= 0) {
            substring = substring.substring(0, GameWorld.currentMap.name.indexOf(124));
        }
        final int n = 0 >> 8;
        final int n2 = 0 >> 8;
        // The shown pair is the player's position divided by 8. Integer division rounds toward
        // zero.
        final int n3 = GameWorld.player.mover.getPosX() / 8;
        final int n4 = GameWorld.player.mover.getPosY() / 8;
        final StringBuffer sb;
        (sb = new StringBuffer(substring)).append("(");
        sb.append(n3);
        sb.append(",");
        sb.append(n4);
        sb.append(")");
        return sb.toString();
    }

    public final Object get(final String key) {
        return this.attributes.get(key);
    }

    public final void remove(final String key) {
        this.attributes.remove(key);
    }

    public final void put(final String key, final Object value) {
        this.attributes.put(key, value);
    }

    /**
     * Returns -1 when no slot is recorded for the key.
     */
    private int lookupSlot(final int i) {
        final Integer n;
        if ((n = (Integer) this.slotsByKey.get(new Integer(i))) == null) {
            return -1;
        }
        return n.intValue();
    }

    /**
     * Only a key that is present sends command 15030, so releasing the same key twice sends the
     * command once.
     */
    private void releaseSlot(final int value) {
        final Integer key = new Integer(value);
        if (this.slotsByKey.containsKey(key)) {
            TimedCache.remove(((Integer) this.slotsByKey.get(key)).intValue());
            this.slotsByKey.remove(key);
            this.sendCommand(15030, new int[] { value });
        }
    }

    /**
     * The id (kind) is the key for every later lookup. dirty makes the next tick resort by count.
     */
    private void registerElement(final ItemData itemData) {
        this.elementsById.put(new Integer(itemData.kind), itemData);
        this.elements.addElement(itemData);
        this.dirty = true;
    }

    /**
     * Ids are unique, so only the first match is removed.
     */
    private void removeElementById(final int n) {
        this.elementsById.remove(new Integer(n));
        for (int i = 0; i < this.elements.size(); ++i) {
            if (((ItemData) this.elements.elementAt(i)).kind == n) {
                this.elements.removeElementAt(i);
                break;
            }
        }
        this.dirty = true;
    }

    /**
     * frameCounter advances once per tick. Every endTick and startTick timing in paint is measured
     * against it.
     */
    public final void tick() {
        ++this.frameCounter;
        if (this.dirty) {
            // Shell sort of the elements by draw order (count)
            final EventHub eventHub = this;
            final ItemData[] o = new ItemData[eventHub.elements.size()];
            eventHub.elements.copyInto(o);
            final ItemData[] array = o;
            final int length = array.length;
            // Shell sort by count, run only when something was added or removed. The gap index
            // starts at 7 and moves up while the gap is at most length/9, stopping at index 17 at
            // most. The passes then run down through every smaller gap to index 0. Shell sort is
            // not stable, so elements with equal count can change order relative to each other
            // after any resort.
            int i = 7;
            while (i < 17) {
                if (WorldMap.shellGaps[i] > length / 9) {
                    break;
                }
                ++i;
            }
            for (; i >= 0; --i) {
                for (int n = WorldMap.shellGaps[i], j = n; j < length; ++j) {
                    final ItemData itemData = array[j];
                    int k = j - n;
                    // The strict > leaves an element in place when counts are equal. The result is
                    // ascending count, so lower counts paint first and end up underneath.
                    while (k >= 0 && array[k].count > itemData.count) {
                        array[k + n] = array[k];
                        k -= n;
                    }
                    array[k + n] = itemData;
                }
            }
            eventHub.elements.removeAllElements();
            for (int n2 = 0; n2 < length; ++n2) {
                eventHub.elements.addElement(array[n2]);
            }
            this.dirty = false;
        }
        // Phase 1 sends command 15010 on every tick. Only phase 3 runs timers, popups, effects and
        // the status text.
        switch (this.phase) {
            case 0: {
                break;
            }
            case 1: {
                this.sendCommand(15010, null);
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                for (int size = this.elements.size(), j = 0; j < size; ++j) {
                    final ItemData itemData2 = (ItemData) this.elements.elementAt(j);
                    switch (itemData2.flags) {
                        case 11: {
                            final int[] array2 = (int[]) itemData2.payload;
                            // Timer state machine for flags 11. payload[0] is the TimedCache key,
                            // payload[1] is the state (0 wait, 1 running, 2 cooldown) and
                            // payload[2] is the value derived while running. Each continue moves
                            // on to the next element, not to the next case.
                            switch (array2[1]) {
                                case 0: {
                                    final int lookupSlot;
                                    if ((lookupSlot = this.lookupSlot(array2[0])) == -1) {
                                        continue;
                                    }
                                    final int percentElapsed;
                                    if ((percentElapsed = TimedCache.getPercentElapsed(lookupSlot)) >= 0) {
                                        array2[1] = 1;
                                        continue;
                                    }
                                    // A slot whose percent is negative is released, which also
                                    // sends command 15030 for this key.
                                    this.releaseSlot(array2[0]);
                                    continue;
                                }
                                case 1: {
                                    final int lookupSlot2;
                                    if ((lookupSlot2 = this.lookupSlot(array2[0])) == -1) {
                                        itemData2.startTick = 0;
                                        array2[1] = 2;
                                        continue;
                                    }
                                    final int percentElapsed2;
                                    if ((percentElapsed2 = TimedCache.getPercentElapsed(lookupSlot2)) >= 0) {
                                        // Remaining share of offsetY. Example: offsetY 32 at 25
                                        // percent elapsed gives 32*75/100 = 24.
                                        array2[2] = itemData2.offsetY * (100 - percentElapsed2) / 100;
                                        continue;
                                    }
                                    itemData2.startTick = 0;
                                    array2[1] = 2;
                                    this.releaseSlot(array2[0]);
                                    continue;
                                }
                                case 2: {
                                    // startTick is tested before it is incremented, so the
                                    // cooldown covers eight ticks (startTick 0 to 7) before the
                                    // element goes back to waiting.
                                    if (itemData2.startTick > 6) {
                                        array2[1] = 0;
                                    }
                                    ++itemData2.startTick;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                    }
                }
                final EventHub eventHub2 = this;
                if (eventHub2.activePopup == null) {
                    synchronized (eventHub2.pendingPopups) {
                        // Only one popup is active at a time. The queue is read under its own lock
                        // because addPopupText may add to it from another thread.
                        if (eventHub2.pendingPopups.size() > 0) {
                            eventHub2.activePopup = (ItemData) eventHub2.pendingPopups.elementAt(0);
                            eventHub2.pendingPopups.removeElementAt(0);
                        }
                    }
                    if (eventHub2.activePopup != null) {
                        final int frameWidth;
                        final int n3 = ((frameWidth = eventHub2.fonts[eventHub2.activePopup.cost].getFrameWidth(eventHub2.activePopup.value)) + RequestTask.font.stringWidth((String) eventHub2.activePopup.payload));
                        // The popup's total width is the icon frame plus the text. Its x (width)
                        // starts at screenWidth minus that total, so it lines up with the right
                        // screen edge. Example: screen 240 and content 100 give x 140.
                        eventHub2.activePopup.width = (short)(GameConfig.screenWidth - n3);
                        eventHub2.activePopup.offsetX = (short)n3;
                        eventHub2.activePopup.offsetY = (short)(RequestTask.fontHeight + 2);
                        eventHub2.activePopup.startTick = 0;
                    }
                }
                else {
                    final ItemData itemData3 = eventHub2.activePopup;
                    ++itemData3.startTick;
                    // The popup holds for 30 ticks, then slides right by scrollStep per tick until
                    // x reaches screenWidth, and is then dropped. With the numbers above and
                    // scrollStep 3, that is 34 more ticks.
                    if (eventHub2.activePopup.startTick > 30) {
                        if (eventHub2.activePopup.width < GameConfig.screenWidth) {
                            final ItemData itemData4 = eventHub2.activePopup;
                            itemData4.width += (short)eventHub2.scrollStep;
                        }
                        else {
                            eventHub2.activePopup = null;
                        }
                    }
                }
                if (this.activeEffect == null) {
                    synchronized (this.pendingEffects) {
                        if (this.pendingEffects.size() > 0) {
                            this.activeEffect = (ItemData) this.pendingEffects.elementAt(0);
                            this.pendingEffects.removeElementAt(0);
                        }
                    }
                    if (this.activeEffect != null) {
                        final int[] array3 = (int[]) this.activeEffect.payload;
                        final int frameWidth2 = this.fonts[array3[0]].getFrameWidth(array3[1]);
                        // Effect width is the digit count times the digit frame width, plus the
                        // prefix frame at index +10, plus the icon frame. Example: value 125 with
                        // 8 px digits and a 6 px prefix gives 30 before the icon.
                        final int n5 = String.valueOf(array3[2]).length() * frameWidth2 + this.fonts[array3[0]].getFrameWidth(array3[1] + 10);
                        final int n6 = n5 + this.fonts[this.activeEffect.cost].getFrameWidth(this.activeEffect.value);
                        this.activeEffect.width = (short)(GameConfig.screenWidth - n6);
                        this.activeEffect.offsetX = (short)n6;
                        this.activeEffect.offsetY = (short)(RequestTask.fontHeight + 2);
                        this.activeEffect.startTick = 0;
                    }
                }
                else {
                    final ItemData activeEffect = this.activeEffect;
                    ++activeEffect.startTick;
                    // An effect does not slide. It is simply dropped after 31 ticks.
                    if (this.activeEffect.startTick > 30) {
                        this.activeEffect = null;
                    }
                }
                // The status text is rebuilt every phase-3 tick, so the shown position stays
                // current.
                this.cursor.payload = buildStatusText();
                break;
            }
        }
    }

    /**
     * The sorted elements, the active popup, the active effect and the cursor are drawn only in
     * phase 3, and in that order. The two panels are drawn last in every phase, so they always end
     * up on top.
     */
    public final void paint(final Graphics graphics, final int n, final int n2) {
        switch (this.phase) {
            case 3: {
                if (this.elements != null) {
                    // A counter that runs out removes itself while it paints, so the loop walks a
                    // copy of the list.
                    final Object[] elements = new Object[this.elements.size()];
                    this.elements.copyInto(elements);
                    for (int size = elements.length, i = 0; i < size; ++i) {
                        this.paintElement(graphics, (ItemData) elements[i], n, n2);
                    }
                }
                if (this.activePopup != null) {
                    this.paintElement(graphics, this.activePopup, n, n2);
                }
                if (this.activeEffect != null) {
                    this.paintElement(graphics, this.activeEffect, n, n2);
                }
                if (this.cursor != null) {
                    this.paintElement(graphics, this.cursor, n, n2);
                    break;
                }
                break;
            }
        }
        this.paintElement(graphics, this.leftPanel, n, n2);
        this.paintElement(graphics, this.rightPanel, n, n2);
    }

    private void paintElement(final Graphics graphics, final ItemData itemData, final int n, final int n2) {
        if (itemData == null) {
            return;
        }
        // count works as a layer number: paint only draws elements whose count lies in [n, n2],
        // both ends inclusive.
        if (itemData.count > n2 || itemData.count < n) {
            return;
        }
        switch (itemData.flags) {
            default: {
                break;
            }
            case 14: {
                int n3;
                // A negative remaining time is shown as 0.
                if ((n3 = TimedCache.getSecondsRemaining(((Integer) itemData.payload).intValue())) < 0) {
                    n3 = 0;
                }
                GameUtil.drawSpriteText(graphics, this.fonts[itemData.cost], itemData.value, String.valueOf(n3), itemData.width, itemData.height, itemData.level, itemData.tier);
                final int n4 = String.valueOf(n3).length() * this.fonts[itemData.cost].getFrameWidth(itemData.value);
                GameUtil.drawOutlinedString(graphics, "'", itemData.width + n4, itemData.height, 16777215, 0, itemData.tier);
                // When the countdown reaches 0, the element removes itself during paint and sends
                // command 15060 with its int[] icon, which holds the n5 given to addCounter.
                if (n3 == 0) {
                    this.removeElementById(itemData.kind);
                    this.sendCommand(15060, itemData.icon);
                }
                break;
            }
            case 17: {
                final int n5 = 0;
                final ItemData itemData2 = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData rightPanel = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int n6;
                // Vertical anchor shared by cursor, popups, effects and panel-anchored text. Such
                // an element sits above the left panel if it has entries, otherwise above the
                // right panel's top edge if that has entries, otherwise above the right panel's
                // bottom edge. The last case reads the right panel without a null check, so a
                // right panel must be registered before any of these paint.
                if (itemData2 != null && ((Vector) itemData2.payload).size() > 0) {
                    n6 = itemData2.height - itemData.offsetY;
                }
                else if (rightPanel != null && ((Vector) rightPanel.payload).size() > 0) {
                    n6 = rightPanel.height - itemData.offsetY;
                }
                else {
                    n6 = rightPanel.height + rightPanel.offsetY - itemData.offsetY;
                }
                graphics.setColor(itemData.cost);
                if (itemData.payload != null) {
                    GameUtil.drawOutlinedString(graphics, (String) itemData.payload, itemData.width, n6, itemData.cost, itemData.value, itemData.tier);
                }
                break;
            }
            case 15: {
                final int n7 = 0;
                final ItemData itemData3 = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData rightPanel2 = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int n8;
                if (itemData3 != null && ((Vector) itemData3.payload).size() > 0) {
                    n8 = itemData3.height - itemData.offsetY;
                }
                else if (rightPanel2 != null && ((Vector) rightPanel2.payload).size() > 0) {
                    n8 = rightPanel2.height - itemData.offsetY;
                }
                else {
                    n8 = rightPanel2.height + rightPanel2.offsetY - itemData.offsetY;
                }
                // For the first two ticks after a popup becomes active (startTick 0 and 1), only a
                // white (0xFFFFFF) box of its full size is drawn. The icon and text appear from
                // the third tick on.
                if (itemData.startTick > 1) {
                    final int frameWidth = this.fonts[itemData.cost].getFrameWidth(itemData.value);
                    this.fonts[itemData.cost].drawTransformedAnchored(graphics, itemData.value, itemData.width, n8, 0, 36);
                    GameUtil.drawOutlinedString(graphics, (String) itemData.payload, itemData.width + frameWidth, n8, ((Integer) itemData.icon).intValue(), 0, 36);
                    if (itemData.label != null) {
                        final int[] array = (int[]) itemData.label;
                        final short n9 = itemData.width;
                        final int n10 = n8 + 1;
                        if (array[2] > 0) {
                            // A prefix frame at index array[1] + 10 is drawn to the left of the
                            // right-aligned number, and only when the number is positive.
                            this.fonts[array[0]].drawTransformedAnchored(graphics, array[1] + 10, n9 + frameWidth - (String.valueOf(array[2]).length() * this.fonts[array[0]].getFrameWidth(array[1]) + this.fonts[array[0]].getFrameWidth(array[1] + 10)), n10, 0, 36);
                        }
                        GameUtil.drawSpriteText(graphics, this.fonts[array[0]], array[1], String.valueOf(array[2]), n9 + frameWidth, n10, 0, 40);
                    }
                    return;
                }
                if (itemData.startTick >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(itemData.width, n8 - itemData.offsetY, itemData.offsetX, itemData.offsetY);
                }
                break;
            }
            case 16: {
                final int n11 = 0;
                final ItemData itemData4 = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData rightPanel3 = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int n12;
                if (itemData4 != null && ((Vector) itemData4.payload).size() > 0) {
                    n12 = itemData4.height;
                }
                else if (rightPanel3 != null && ((Vector) rightPanel3.payload).size() > 0) {
                    n12 = rightPanel3.height;
                }
                else {
                    n12 = rightPanel3.height + rightPanel3.offsetY;
                }
                // Like popups, an effect shows a white box for two ticks before its content. The
                // content is the icon, an optional prefix frame (index +10, when the number is 0
                // or more), and then the digits.
                if (itemData.startTick > 1) {
                    final int[] array2 = (int[]) this.activeEffect.payload;
                    final short n13 = itemData.width;
                    final int n14 = n12;
                    this.fonts[itemData.cost].drawTransformedAnchored(graphics, itemData.value, n13, n14, 0, 36);
                    int n15 = n13 + this.fonts[itemData.cost].getFrameWidth(itemData.value);
                    if (array2[2] >= 0) {
                        this.fonts[array2[0]].drawTransformedAnchored(graphics, array2[1] + 10, n15, n14, 0, 36);
                        n15 += this.fonts[array2[0]].getFrameWidth(array2[1] + 10);
                    }
                    GameUtil.drawSpriteText(graphics, this.fonts[array2[0]], array2[1], String.valueOf(array2[2]), n15, n14, 0, 36);
                    return;
                }
                if (itemData.startTick >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(itemData.width, n12 - itemData.offsetY, itemData.offsetX, itemData.offsetY);
                }
                break;
            }
            case 7: {
                GameUtil.drawSpriteText(graphics, this.fonts[itemData.cost], itemData.value, (String) itemData.payload, itemData.width, itemData.height, itemData.level, itemData.tier);
                break;
            }
            case 13: {
                final Vector vector;
                final Vector obj = vector = (Vector) itemData.payload;
                final Vector vector2 = (Vector) itemData.icon;
                if (vector.size() <= 0) {
                    break;
                }
                GameUtil.fillAlphaRect(graphics, itemData.cost, itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                // The caller's clip is saved and restored afterwards, because the text is clipped
                // to the panel rectangle.
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.setClip(itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                final Vector vector3 = (Vector) obj.elementAt(0);
                final int n16 = ((Integer) vector2.elementAt(0)).intValue();
                // Right-panel scroller. With value 0, the first two lines stay still for more than
                // 20 frames. With value 1, up to three lines move up 2 px per frame. Once they
                // have moved more than one font height, the first line is dropped and the panel
                // goes back to still.
                if (itemData.value == 0) {
                    GameUtil.drawRichLines(graphics, vector3, itemData.width, itemData.height + (itemData.offsetY >> 2) - (RequestTask.font.getHeight() >> 1) + 2, n16, 0, false, 20);
                    if (obj.size() > 1) {
                        final Vector vector4 = (Vector) obj.elementAt(1);
                        final int n17 = ((Integer) vector2.elementAt(1)).intValue();
                        GameUtil.drawRichLines(graphics, vector4, itemData.width, itemData.height + itemData.offsetY / 2 + (itemData.offsetY >> 2) - (RequestTask.font.getHeight() >> 1) + 2, n17, 0, false, 20);
                    }
                    if (this.frameCounter - itemData.endTick > 20) {
                        itemData.value = 1;
                        itemData.endTick = this.frameCounter;
                    }
                }
                else {
                    GameUtil.drawRichLines(graphics, vector3, itemData.width, itemData.height - (this.frameCounter - itemData.endTick << 1) + (itemData.offsetY >> 2) - (RequestTask.font.getHeight() >> 1) + 2, n16, 0, false, 20);
                    if (obj.size() > 1) {
                        final Vector vector5 = (Vector) obj.elementAt(1);
                        final int n18 = ((Integer) vector2.elementAt(1)).intValue();
                        GameUtil.drawRichLines(graphics, vector5, itemData.width, itemData.height + itemData.offsetY / 2 - (this.frameCounter - itemData.endTick << 1) + (itemData.offsetY >> 2) - (RequestTask.font.getHeight() >> 1) + 2, n18, 0, false, 20);
                    }
                    if (obj.size() > 2) {
                        final Vector vector6 = (Vector) obj.elementAt(2);
                        final int n19 = ((Integer) vector2.elementAt(2)).intValue();
                        GameUtil.drawRichLines(graphics, vector6, itemData.width, itemData.height + itemData.offsetY - (this.frameCounter - itemData.endTick << 1) + (itemData.offsetY >> 2) - (RequestTask.font.getHeight() >> 1) + 2, n19, 0, false, 20);
                    }
                    if (this.frameCounter - itemData.endTick << 1 > RequestTask.font.getHeight()) {
                        itemData.value = 0;
                        obj.removeElementAt(0);
                        vector2.removeElementAt(0);
                        // When the last line is gone, the left panel drops down to the right
                        // panel's bottom edge, the same rule as the empty case in setRightPanelY.
                        if (obj.size() == 0) {
                            this.leftPanel.height = (short)(this.rightPanel.height + this.rightPanel.offsetY - this.leftPanel.offsetY);
                        }
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 12: {
                final Vector vector7;
                final Vector obj2 = vector7 = (Vector) itemData.payload;
                final Vector vector8 = (Vector) itemData.icon;
                if (vector7.size() <= 0) {
                    break;
                }
                final int clipX2 = graphics.getClipX();
                final int clipY2 = graphics.getClipY();
                final int clipWidth2 = graphics.getClipWidth();
                final int clipHeight2 = graphics.getClipHeight();
                graphics.setClip(itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                GameUtil.fillAlphaRect(graphics, itemData.cost, itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                final Object element;
                Vector vector9;
                // text is laid out lazily the first time it scrolls in
                if ((element = obj2.elementAt(0)) instanceof String) {
                    vector9 = GameUtil.layoutRichText((String) element, 100000, RequestTask.font, true);
                    obj2.setElementAt(vector9, 0);
                }
                else {
                    vector9 = (Vector) element;
                }
                final int n20 = ((Integer) vector8.elementAt(0)).intValue();
                final int n21 = 0;
                graphics.setClip(itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                // The text starts at the panel's right edge and moves left 4 px per frame.
                final int drawRichLines = GameUtil.drawRichLines(graphics, vector9, itemData.width + itemData.offsetX - (this.frameCounter - itemData.endTick << 2), itemData.height + (itemData.offsetY >> 1) - (RequestTask.font.getHeight() >> 1), n20, 0, false, 20);
                // Drops the entry once it has moved past its own width plus the panel width, less
                // 20. Example: panel 200 and text 150 give a threshold of 330, reached after 83
                // frames. The next entry then starts from the right edge.
                if (this.frameCounter - itemData.endTick << 2 > drawRichLines + itemData.offsetX - 20) {
                    obj2.removeElementAt(0);
                    vector8.removeElementAt(0);
                    itemData.endTick = this.frameCounter;
                }
                graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
                break;
            }
            case 8: {
                this.fonts[itemData.cost].drawTransformedAnchored(graphics, itemData.value, itemData.width, itemData.height, itemData.level, itemData.tier);
                final int[] array3 = (int[]) itemData.payload;
                // payload[5] is the frame on which the next step is due. After each step it moves
                // forward by payload[2] ticks.
                if (this.frameCounter >= array3[5]) {
                    array3[5] = this.frameCounter + array3[2];
                    if (array3[0] == 0) {
                        itemData.width += (short)array3[1];
                        // When the element reaches the turn-around point, it is clamped there and
                        // the step is reversed. The turn-around point then moves back by the
                        // travel distance, and the distance flips sign. Example: x 100, travel 12
                        // gives limit 112. At 112 the step becomes negative and the limit becomes
                        // 100; at 100 the limit becomes 112 again.
                        if ((array3[1] > 0 && itemData.width >= array3[4]) || (array3[1] < 0 && itemData.width <= array3[4])) {
                            itemData.width = (short)array3[4];
                            array3[1] = -array3[1];
                            array3[4] -= array3[3];
                            array3[3] = -array3[3];
                        }
                    }
                    else {
                        itemData.height += (short)array3[1];
                        if ((array3[1] > 0 && itemData.height >= array3[4]) || (array3[1] < 0 && itemData.height <= array3[4])) {
                            itemData.height = (short)array3[4];
                            array3[1] = -array3[1];
                            array3[4] -= array3[3];
                            array3[3] = -array3[3];
                        }
                    }
                }
                break;
            }
            case 9: {
                final int[] array4 = (int[]) itemData.payload;
                // Moves to the next frame only once more than value ticks have passed since the
                // last change. After the last index it wraps to 0.
                if (this.frameCounter > itemData.endTick + itemData.value) {
                    if (itemData.startTick >= array4.length - 1) {
                        itemData.startTick = 0;
                    }
                    else {
                        ++itemData.startTick;
                    }
                    itemData.endTick = this.frameCounter;
                }
                // A negative cost or a negative frame entry gives a blank frame for that step
                // instead of a draw.
                if (itemData.dirty && itemData.cost >= 0 && array4[itemData.startTick] >= 0) {
                    this.fonts[itemData.cost].drawTransformedAnchored(graphics, array4[itemData.startTick], itemData.width, itemData.height, itemData.level, itemData.tier);
                }
                break;
            }
            case 10: {
                final int[] array5 = (int[]) itemData.payload;
                // Advances one blink state every 8 frames. States run from 0 to 22, so the full
                // cycle is 23 * 8 = 184 frames.
                if (this.frameCounter - itemData.endTick > 7) {
                    itemData.endTick = this.frameCounter;
                    if (itemData.startTick > 21) {
                        itemData.startTick = 0;
                    }
                    else {
                        ++itemData.startTick;
                    }
                }
                // cost picks the blink mode, which is why setBlinkColor switches every flags-10
                // element at once. With 0, the element shows one pair of frames in states 0 to 6
                // (always, if payload[1] is -1), a single frame in states 7 to 13, and nothing
                // after that. With any other value, the payload[0]/[1] frame stays on and the
                // second frame flashes on even states.
                if (itemData.cost == 0) {
                    if ((itemData.startTick >= 0 && itemData.startTick <= 6) || array5[1] == -1) {
                        final int frameWidth2 = this.fonts[array5[2]].getFrameWidth(array5[3] + array5[4]);
                        this.fonts[array5[2]].drawTransformedAnchored(graphics, array5[3] + 10, itemData.width - frameWidth2, itemData.height + itemData.offsetY, itemData.level, itemData.tier);
                        this.fonts[array5[2]].drawTransformedAnchored(graphics, array5[3] + array5[4], itemData.width, itemData.height + itemData.offsetY, itemData.level, itemData.tier);
                        return;
                    }
                    if (itemData.startTick >= 7 && itemData.startTick <= 13) {
                        this.fonts[array5[0]].drawTransformedAnchored(graphics, array5[1], itemData.width, itemData.height, itemData.level, itemData.tier);
                    }
                }
                else {
                    int n22 = 0;
                    if (array5[1] != -1) {
                        this.fonts[array5[0]].drawTransformedAnchored(graphics, array5[1], itemData.width, itemData.height + itemData.offsetY, itemData.level, itemData.tier);
                        n22 = this.fonts[array5[0]].getFrameWidth(array5[1]);
                    }
                    if (itemData.startTick % 2 == 0) {
                        this.fonts[array5[2]].drawTransformedAnchored(graphics, array5[3] + array5[4], itemData.width - n22, itemData.height + itemData.offsetY + 1, itemData.level, itemData.tier);
                    }
                }
                break;
            }
            case 6: {
                graphics.setColor(itemData.cost);
                graphics.fillRect(itemData.width, itemData.height, itemData.offsetX * itemData.value / 10000, itemData.offsetY);
                break;
            }
            case 5: {
                graphics.setColor(itemData.cost);
                graphics.drawLine(itemData.width, itemData.height, itemData.width + itemData.offsetX, itemData.height + itemData.offsetY);
                break;
            }
            case 4: {
                graphics.setColor(itemData.cost);
                graphics.fillRect(itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                break;
            }
            case 3: {
                graphics.setColor(itemData.cost);
                graphics.drawRect(itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                break;
            }
            case 2: {
                // Out-of-range font or frame indices are skipped instead of drawn.
                if (itemData.cost >= this.fonts.length || itemData.value >= this.fonts[itemData.cost].getFrameCount()) {
                    break;
                }
                this.fonts[itemData.cost].drawTransformedAnchored(graphics, itemData.value, itemData.width, itemData.height, itemData.level, itemData.tier);
                break;
            }
            // cost here is a key into GameWorld.spriteById. The content is drawn at the centre of
            // the width/height box.
            case 1: {
                ((MenuItem) GameWorld.spriteById.get(new Integer(itemData.cost))).paintContent(graphics, itemData.width + (itemData.offsetX >> 1), itemData.height + (itemData.offsetY >> 1));
                break;
            }
            case 0: {
                ((MenuItem) GameWorld.spriteById.get(new Integer(itemData.cost))).paint(graphics, 0, 0);
                break;
            }
            case 18: {
                int height = itemData.height;
                final int[] array6 = (int[]) itemData.icon;
                // With icon[1] == 1 the text uses the panel anchor rule. icon[4] (n3 in
                // addFormattedText) adds extra space above it.
                if (array6[1] == 1) {
                    final ItemData itemData5 = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                    final ItemData rightPanel4 = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                    if (itemData5 != null && ((Vector) itemData5.payload).size() > 0) {
                        height = itemData5.height - itemData.offsetY - array6[4];
                    }
                    else if (rightPanel4 != null && ((Vector) rightPanel4.payload).size() > 0) {
                        height = rightPanel4.height - itemData.offsetY - array6[4];
                    }
                    else {
                        height = rightPanel4.height + rightPanel4.offsetY - itemData.offsetY - array6[4];
                    }
                }
                Font font;
                if (itemData.label != null) {
                    font = (Font) itemData.label;
                }
                else {
                    font = RequestTask.font;
                }
                // Layout is redone on every paint, so a new String in payload shows up at once.
                final Vector richText = GameUtil.layoutRichText((String) itemData.payload, GameConfig.screenWidth, font, true);
                if (array6[0] == 1) {
                    GameUtil.drawRichLines(graphics, richText, itemData.width, height, array6[2], array6[3], true, itemData.tier, font);
                }
                else {
                    GameUtil.drawRichLines(graphics, richText, itemData.width, height, array6[2], array6[3], false, itemData.tier, font);
                }
                // A per-element Font in label is set during drawing. Setting RequestTask.font back
                // afterwards keeps it from carrying over to later draws.
                graphics.setFont(RequestTask.font);
                break;
            }
            case 19: {
                GameUtil.fillAlphaRect(graphics, itemData.cost, itemData.width, itemData.height, itemData.offsetX, itemData.offsetY);
                break;
            }
            // Like getElementBounds, y moves up by the height (offsetY) of each panel that has
            // entries, so this sprite follows the panels as they grow.
            case 20: {
                if (itemData.cost >= this.fonts.length || itemData.value >= this.fonts[itemData.cost].getFrameCount()) {
                    break;
                }
                int n23 = itemData.height;
                final ItemData itemData6 = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData rightPanel5 = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                if (itemData6 != null && ((Vector) itemData6.payload).size() > 0) {
                    n23 -= itemData6.offsetY;
                }
                if (rightPanel5 != null && ((Vector) rightPanel5.payload).size() > 0) {
                    n23 -= rightPanel5.offsetY;
                }
                this.fonts[itemData.cost].drawTransformedAnchored(graphics, itemData.value, itemData.width, n23, itemData.level, itemData.tier);
            }
        }
    }

    /**
     * Group ids come from their own counter, separate from element ids.
     */
    public final int createGroup() {
        final RouteStep group;
        (group = new RouteStep()).count = this.groupIdSource.nextCounter();
        this.groups.put(new Integer(group.count), group);
        return group.count;
    }

    /**
     * Template elements get id -1 and are never registered; they exist only inside the group. Each
     * call grows the entries array by one copy.
     */
    public final void addGroupElement(final int n, final byte b, final int count, final byte level, final byte tier, final short width, final short height, final short offsetX, final short offsetY, final int cost, final int value, final Object payload, final Object icon, final int startTick, final int endTick) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(n));
        final ItemData nextNode = new ItemData(-1, b);
        nextNode.count = count;
        nextNode.level = level;
        nextNode.tier = tier;
        nextNode.width = width;
        nextNode.height = height;
        nextNode.offsetX = offsetX;
        nextNode.offsetY = offsetY;
        nextNode.cost = cost;
        nextNode.value = value;
        nextNode.payload = payload;
        nextNode.icon = icon;
        nextNode.startTick = startTick;
        nextNode.endTick = endTick;
        final ItemData[] nextNode2 = new ItemData[routeStep.entries.length + 1];
        System.arraycopy(routeStep.entries, 0, nextNode2, 0, routeStep.entries.length);
        nextNode2[routeStep.entries.length] = nextNode;
        routeStep.entries = nextNode2;
    }

    /**
     * Creates one registered element per template, in template order, and returns the first new
     * id, or -1 for an empty group.
     */
    public final int instantiateGroup(final int n, final short width, final short height, final int[] array, final Object[] array2) {
        final int length;
        final RouteStep routeStep;
        length = (routeStep = (RouteStep) this.groups.get(new Integer(n))).entries.length;
        int kind = -1;
        for (int i = 0; i < length; ++i) {
            final ItemData itemData = routeStep.entries[i];
            final ItemData nextNode2;
            (nextNode2 = new ItemData(this.idSource.nextCounter(), itemData.flags)).nextNode = itemData;
            // The new element keeps a link to its template in nextNode, so applyGroupToRange can
            // later re-resolve it at a new origin or with new arguments.
            resolveTemplate(nextNode2, width, height, array, array2);
            this.registerElement(nextNode2);
            if (kind == -1) {
                kind = nextNode2.kind;
            }
        }
        return kind;
    }

    /**
     * Re-resolves the instance in place against a new origin and new arguments. Ids and draw order
     * stay the same.
     */
    public final void applyGroupToRange(final int n, final int n2, final short n3, final short n4, final int[] array, final Object[] array2) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(n));
        // The instance is treated as the id range [n2, n2 + template count). This only matches the
        // elements instantiateGroup created if those elements took consecutive ids from idSource.
        final int n5 = n2 + routeStep.entries.length;
        for (int size = this.elements.size(), i = 0; i < size; ++i) {
            final ItemData itemData;
            if ((itemData = (ItemData) this.elements.elementAt(i)).kind >= n2 && itemData.kind < n5) {
                resolveTemplate(itemData, n3, n4, array, array2);
            }
        }
    }

    public final void removeGroupRange(final int n, final int n2) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(n));
        final int n3 = n2 + routeStep.entries.length;
        // Walks backwards so that removeElementAt does not shift elements the loop has yet to
        // visit.
        for (int i = this.elements.size() - 1; i >= 0; --i) {
            final ItemData itemData;
            if ((itemData = (ItemData) this.elements.elementAt(i)).kind >= n2 && itemData.kind < n3) {
                this.elementsById.remove(new Integer(itemData.kind));
                this.elements.removeElementAt(i);
            }
        }
        this.dirty = true;
    }

    // A negative template value -k takes its actual value from index k-1 of the supplied arguments
    private void resolveTemplate(final ItemData itemData, final short n, final short n2, final int[] array, final Object[] array2) {
        // Template reference example: a template level of -2 reads array[1], and a template
        // payload of Integer(-1) reads array2[0]. width and height are never templated; the
        // instance origin is always added to them.
        final ItemData nextNode = itemData.nextNode;
        itemData.count = nextNode.count;
        if (nextNode.level < 0) {
            itemData.level = (byte)array[-1 - nextNode.level];
        }
        else {
            itemData.level = nextNode.level;
        }
        if (nextNode.tier < 0) {
            itemData.tier = (byte)array[-1 - nextNode.tier];
        }
        else {
            itemData.tier = nextNode.tier;
        }
        itemData.width = (short)(nextNode.width + n);
        itemData.height = (short)(nextNode.height + n2);
        if (nextNode.offsetX < 0) {
            itemData.offsetX = (short)array[-1 - nextNode.offsetX];
        }
        else {
            itemData.offsetX = nextNode.offsetX;
        }
        if (nextNode.offsetY < 0) {
            itemData.offsetY = (short)array[-1 - nextNode.offsetY];
        }
        else {
            itemData.offsetY = nextNode.offsetY;
        }
        if (nextNode.cost < 0) {
            itemData.cost = array[-1 - nextNode.cost];
        }
        else {
            itemData.cost = nextNode.cost;
        }
        if (nextNode.value < 0) {
            itemData.value = array[-1 - nextNode.value];
        }
        else {
            itemData.value = nextNode.value;
        }
        if (nextNode.payload != null && nextNode.payload instanceof Integer) {
            final int n3;
            if ((n3 = ((Integer) nextNode.payload).intValue()) < 0) {
                itemData.payload = array2[-1 - n3];
            }
            else {
                itemData.payload = nextNode.payload;
            }
        }
        else {
            itemData.payload = nextNode.payload;
        }
        if (nextNode.icon != null && nextNode.icon instanceof Integer) {
            final int n4;
            if ((n4 = ((Integer) nextNode.icon).intValue()) < 0) {
                itemData.icon = array2[-1 - n4];
            }
            else {
                itemData.icon = nextNode.icon;
            }
        }
        else {
            itemData.icon = nextNode.icon;
        }
        if (nextNode.startTick < 0) {
            itemData.startTick = array[-1 - nextNode.startTick];
        }
        else {
            itemData.startTick = nextNode.startTick;
        }
        // endTick in a template is relative, so each instance gets its timing offset from the
        // frame it was resolved on. count is copied unchanged from the template, so re-resolving
        // never changes draw order, which is why applyGroupToRange does not set dirty.
        itemData.endTick = nextNode.endTick + this.frameCounter;
        itemData.dirty = true;
    }

    /**
     * 0 selects the right panel. Any other value selects the left panel.
     */
    public final int getItemCount(final int n) {
        if (n == 0) {
            return ((Vector) this.rightPanel.payload).size();
        }
        return ((Vector) this.leftPanel.payload).size();
    }

    /**
     * Uses rightPanelY, which is recorded once in addRightPanel. setRightPanelY does not change
     * it.
     */
    public final int getRightPanelBottom() {
        if (this.rightPanel == null) {
            return this.rightPanelY;
        }
        return this.rightPanelY + this.rightPanel.offsetY;
    }

    /**
     * array holds x, y, width, height, in the same order getElementBounds returns them.
     */
    public static boolean containsPoint(final int n, final int n2, final int[] array) {
        return GameUtil.pointInRect(array[0], array[1], array[2], array[3], n, n2);
    }
}
