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
    private CommandChannel panelVm;
    private ItemData statusLine;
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
    private boolean needsSort;
    private Hashtable groups;
    private int scrollStep;

    private GameUtil idSource = new GameUtil();
    private GameUtil groupIdSource;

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
        this.needsSort = true;
        // The status line takes the first id from idSource and is never registered, so it is drawn
        // as an overlay and not through the sorted list.
        this.statusLine = new ItemData(this.idSource.nextCounter(), (byte)17);
        this.scrollStep = 3;
    }

    /**
     * The script has to be loaded before findByName can return its session.
     */
    public final void bindPanel() {
        ScriptSession.loadScript("game_panel", (byte)0);
        this.panelVm = ScriptSession.findByName("game_panel").getVm();
    }

    /**
     * panelVm must have been set by bindPanel first. The script receives [handle of this hub,
     * command code, handle of argument]. Both locks are held, so commands from different threads
     * reach the VM one at a time.
     */
    public final synchronized void sendCommand(final int command, final Object argument) {
        synchronized (this.panelVm) {
            final int[] args = new int[3];
            args[0] = this.panelVm.register(this);
            args[1] = command;
            args[2] = this.panelVm.register(argument);
            this.panelVm.callByName("GameCommand", args);
        }
    }

    public final void setPhase(final int phase) {
        this.phase = (byte)phase;
    }

    /**
     * Returns the new font's index. Elements refer to fonts by this index, held in style (or in
     * payload entries), so indices must never shift.
     */
    public final int addFont(final Sprite sprite) {
        final Sprite[] grown = new Sprite[this.fonts.length + 1];
        System.arraycopy(this.fonts, 0, grown, 0, this.fonts.length);
        grown[this.fonts.length] = sprite;
        this.fonts = grown;
        return this.fonts.length - 1;
    }

    /**
     * The slot is set to null rather than removed, so the other indices stay valid. Any element
     * still pointing at it will find null there.
     */
    public final void removeFont(final int index) {
        this.fonts[index] = null;
    }

    public final int addImage(final int layer, final int spriteId) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)0);
        element.layer = layer;
        element.style = spriteId;
        this.registerElement(element);
        return element.id;
    }

    public final int addPicture(final int layer, final int spriteId, final int x, final int y, final int width, final int height) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)1);
        element.layer = layer;
        element.style = spriteId;
        element.x = (short)x;
        element.y = (short)y;
        element.width = (short)width;
        element.height = (short)height;
        this.registerElement(element);
        return element.id;
    }

    public final int addFrameSprite(final int layer, final int font, final int frame, final int x, final int y, final int transform, final int anchor) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)2);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.transform = (byte)transform;
        element.anchor = (byte)anchor;
        this.registerElement(element);
        return element.id;
    }

    public final int addPanelAlignedSprite(final int layer, final int font, final int frame, final int x, final int y, final int transform, final int anchor) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)20);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.transform = (byte)transform;
        element.anchor = (byte)anchor;
        this.registerElement(element);
        return element.id;
    }

    // Returns x, y, width and height of a sprite element, shifted up by the visible panels; -1s if unknown
    public final int[] getElementBounds(final int id) {
        // Unknown ids and out-of-range font or frame indices give the all -1 result. The y shift
        // matches paint case 20.
        final ItemData element = (ItemData) this.elementsById.get(new Integer(id));
        final int[] bounds = { -1, -1, -1, -1 };
        if (element != null && element.style < this.fonts.length && element.value < this.fonts[element.style].getFrameCount()) {
            bounds[0] = element.x;
            bounds[1] = element.y;
            bounds[2] = this.fonts[element.style].getFrameWidth(element.value);
            bounds[3] = this.fonts[element.style].getFrameHeight(element.value);
            final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
            final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
            if (left != null && ((Vector) left.payload).size() > 0) {
                bounds[1] -= left.height;
            }
            if (right != null && ((Vector) right.payload).size() > 0) {
                bounds[1] -= right.height;
            }
        }
        return bounds;
    }

    public final int addOutlineRect(final int layer, final int color, final int x, final int y, final int width, final int height) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)3);
        element.layer = layer;
        element.style = color;
        element.x = (short)x;
        element.y = (short)y;
        element.width = (short)width;
        element.height = (short)height;
        this.registerElement(element);
        return element.id;
    }

    public final int addFilledRect(final int layer, final int color, final int x, final int y, final int width, final int height) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)4);
        element.layer = layer;
        element.style = color;
        element.x = (short)x;
        element.y = (short)y;
        element.width = (short)width;
        element.height = (short)height;
        this.registerElement(element);
        return element.id;
    }

    public final int addLine(final int layer, final int color, final int x1, final int y1, final int x2, final int y2) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)5);
        element.layer = layer;
        element.style = color;
        element.x = (short)x1;
        element.y = (short)y1;
        // The end point is stored as a delta from the start. Example: (10,20) to (50,25) stores
        // 40,5, and case 5 adds it back.
        element.width = (short)(x2 - x1);
        element.height = (short)(y2 - y1);
        this.registerElement(element);
        return element.id;
    }

    public final int addProgressBar(final int layer, final int color, final int x, final int y, final int width, final int height) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)6);
        element.layer = layer;
        element.style = color;
        // A new bar starts full (10000 of 10000).
        element.value = 10000;
        element.x = (short)x;
        element.y = (short)y;
        element.width = (short)width;
        element.height = (short)height;
        this.registerElement(element);
        return element.id;
    }

    public final int addBox(final int layer, final int color, final int x, final int y, final int width, final int height) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)19);
        element.layer = layer;
        element.style = color;
        element.x = (short)x;
        element.y = (short)y;
        element.width = (short)width;
        element.height = (short)height;
        this.registerElement(element);
        return element.id;
    }

    public final int addLabel(final int layer, final int font, final int frame, final int x, final int y, final int spacing, final int anchor, final int number) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)7);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.transform = (byte)spacing;
        element.anchor = (byte)anchor;
        element.payload = String.valueOf(number);
        this.registerElement(element);
        return element.id;
    }

    public final int addAnimatedSprite(final int layer, final int font, final int frame, final int x, final int y, final int transform, final int anchor, final int axis, final int travel, final int ticks) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)8);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.transform = (byte)transform;
        element.anchor = (byte)anchor;
        // Step and delay are the travel and time reduced by their gcd. Example: travel = 12 and
        // ticks = 8 give gcd 4, so the element moves 3 px every 2 ticks. payload[0] chooses the
        // axis: 0 moves x, anything else moves y.
        final int gcd = GameUtil.gcd(travel, ticks);
        final int[] motion = new int[6];
        motion[0] = axis;
        motion[1] = travel / gcd;
        motion[2] = ticks / gcd;
        motion[3] = travel;
        if (motion[0] == 0) {
            motion[4] = element.x + motion[3];
        }
        else {
            motion[4] = element.y + motion[3];
        }
        // The first step is due immediately, on the next paint.
        motion[5] = this.frameCounter;
        element.payload = motion;
        this.registerElement(element);
        return element.id;
    }

    public final int addCyclingSprite(final int layer, final int font, final int x, final int y, final int transform, final int anchor, final int delay, final int[] frames) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)9);
        element.layer = layer;
        element.style = font;
        element.x = (short)x;
        element.y = (short)y;
        element.transform = (byte)transform;
        element.anchor = (byte)anchor;
        element.value = delay;
        // The caller's frame array is copied, so the caller may reuse or change it afterwards.
        final int[] framesCopy = new int[frames.length];
        System.arraycopy(frames, 0, framesCopy, 0, frames.length);
        element.payload = framesCopy;
        element.visible = true;
        element.changedAt = this.frameCounter;
        this.registerElement(element);
        return element.id;
    }

    public final int addBlinkingSprite(final int mode, final int x, final int y, final int iconFont, final int iconFrame, final int digitFont, final int digitBase, final int digit) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)10);
        element.style = mode;
        element.x = (short)x;
        element.y = (short)y;
        final int[] payload = new int[5];
        payload[0] = iconFont;
        payload[1] = iconFrame;
        payload[2] = digitFont;
        payload[3] = digitBase;
        payload[4] = digit;
        element.payload = payload;
        element.changedAt = this.frameCounter;
        // Elements are created with anchor TOP|RIGHT. style holds the mode, starts at the given
        // value and is later changed by setBlinkMode.
        element.anchor = Graphics.TOP | Graphics.RIGHT;
        this.registerElement(element);
        return element.id;
    }

    public final void setBlinkMode(final int mode) {
        for (int size = this.elements.size(), i = 0; i < size; ++i) {
            final ItemData element;
            if ((element = (ItemData) this.elements.elementAt(i)).type == 10) {
                element.style = mode;
            }
        }
    }

    public final int addCenteredSprite(final int layer, final int font, final int frame, final int x, final int y, final int anchor, final int timerKey, final int timerState, final int timerValue, final int timerExtra) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)11);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.anchor = (byte)anchor;
        // Frame size is read from fonts[style] when the element is created, so that font must
        // already be added. The position is adjusted once here, not when painting.
        element.width = (short)this.fonts[element.style].getFrameWidth(element.value);
        element.height = (short)this.fonts[element.style].getFrameHeight(element.value);
        // anchor uses the javax.microedition.lcdui.Graphics anchor bits. HCENTER moves x left by
        // half the frame width, RIGHT by the full width, VCENTER moves y up by half, BOTTOM by the
        // full height. Example: x 100 with a 20 px frame and HCENTER gives 90.
        if ((element.anchor & Graphics.HCENTER) > 0) {
            element.x -= (short)(element.width / 2);
        }
        else if ((element.anchor & Graphics.RIGHT) > 0) {
            element.x -= element.width;
        }
        if ((element.anchor & Graphics.VCENTER) > 0) {
            element.y -= (short)(element.height / 2);
        }
        else if ((element.anchor & Graphics.BOTTOM) > 0) {
            element.y -= element.height;
        }
        final int[] payload = new int[4];
        payload[0] = timerKey;
        payload[1] = timerState;
        payload[2] = timerValue;
        payload[3] = timerExtra;
        element.payload = payload;
        this.registerElement(element);
        return element.id;
    }

    /**
     * Keeps at most one TimedCache slot per key: an existing slot has its timing reset instead of
     * getting a second slot.
     */
    public final void updateTimer(final int timerKey, final int start, final int ttl) {
        final Integer key = new Integer(timerKey);
        if (this.slotsByKey.containsKey(key)) {
            TimedCache.setTiming(((Integer) this.slotsByKey.get(key)).intValue(), start, ttl);
        }
        else {
            this.slotsByKey.put(key, new Integer(TimedCache.addWithStart(start, ttl)));
        }
    }

    public final int addCounter(final int layer, final int font, final int frame, final int x, final int y, final int anchor, final int timerSlot, final int commandArg) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)14);
        element.layer = layer;
        element.style = font;
        element.value = frame;
        element.x = (short)x;
        element.y = (short)y;
        element.anchor = (byte)anchor;
        // timerSlot is kept as an Integer and passed as-is to TimedCache.getSecondsRemaining on
        // every paint. commandArg is kept in an int[] and sent with command 15060 when the count
        // reaches 0.
        element.payload = new Integer(timerSlot);
        final int[] commandArgs = new int[1];
        commandArgs[0] = commandArg;
        element.extra = commandArgs;
        this.registerElement(element);
        return element.id;
    }

    /**
     * style and value are replaced, while the position moves by the delta (dx, dy).
     */
    public final void moveElement(final int id, final int style, final int value, final int dx, final int dy) {
        final ItemData element;
        if ((element = (ItemData) this.elementsById.get(new Integer(id))) != null) {
            element.style = style;
            element.value = value;
            element.x += (short)dx;
            element.y += (short)dy;
        }
    }

    public final void setProgress(final int id, final int current, final int total) {
        final ItemData element;
        if ((element = (ItemData) this.elementsById.get(new Integer(id))) != null && total > 0 && current <= total) {
            // Progress is stored in units of 1/10000. Example: 3 of 4 gives 7500, and paint then
            // fills 80 * 7500 / 10000 = 60 px of an 80 px bar. The long multiply keeps
            // current * 10000 from overflowing an int. A zero total, or a current value above the
            // total, leaves value as it was.
            element.value = (int)(current * 10000L / total);
        }
    }

    public final void removeElement(final int id) {
        this.removeElementById(id);
    }

    /**
     * Only the registered list is emptied. Popups, effects and the status line stay. The leftPanel
     * and rightPanel fields keep their references and are still painted by paint, but lookups by
     * leftPanelId or rightPanelId find nothing.
     */
    public final void clearElements() {
        this.elements.removeAllElements();
        this.elementsById.clear();
    }

    public final void addPopupText(final int font, final int frame, final int textColor, final String text, final int layer, final int numberFont, final int numberFrame, final int number) {
        final ItemData popup = new ItemData(this.idSource.nextCounter(), (byte)15);
        popup.style = font;
        popup.value = frame;
        popup.extra = new Integer(textColor);
        popup.payload = text;
        popup.layer = layer;
        if (numberFont != -1) {
            popup.badge = new int[] { numberFont, numberFrame, number };
        }
        // Popups are queued rather than registered, so tick shows them one at a time, in the order
        // they were added.
        synchronized (this.pendingPopups) {
            this.pendingPopups.addElement(popup);
        }
        // The calling thread pauses 5 ms after each enqueue. An interrupt during the sleep is
        // caught, and the thread's interrupted status is cleared.
        try {
            Thread.sleep(5L);
        }
        catch (InterruptedException ex) {}
    }

    public final void addPopupText(final int font, final int frame, final int textColor, final String text, final int layer) {
        this.addPopupText(font, frame, textColor, text, layer, -1, -1, -1);
    }

    /**
     * Stores the number as its decimal String, which case 7 draws as sprite text.
     */
    public final void setLabelText(final int id, final int number) {
        final ItemData element;
        if ((element = (ItemData) this.elementsById.get(new Integer(id))) != null) {
            element.payload = String.valueOf(number);
        }
    }

    public final int addFormattedText(final String text, final int x, final int y, final int gap, final int anchor, final int outlinedFlag, final int panelAnchored, final int color, final int outlineColor, final int layer) {
        final ItemData element = new ItemData(this.idSource.nextCounter(), (byte)18);
        element.payload = text;
        element.x = (short)x;
        element.y = (short)y;
        element.anchor = (byte)anchor;
        // extra layout: [0] selects the outline flag passed to drawRichLines, [1] == 1 enables
        // panel anchoring, [2] and [3] are the colour and outline colour, [4] is the extra gap
        // for anchoring.
        final int[] options = new int[5];
        options[0] = outlinedFlag;
        options[1] = panelAnchored;
        options[2] = color;
        options[3] = outlineColor;
        options[4] = gap;
        element.extra = options;
        element.layer = layer;
        this.registerElement(element);
        return element.id;
    }

    public final int addFormattedTextLine(final String text, final int x, final int y, final int gap, final int anchor, final int outlinedFlag, final int panelAnchored, final int color, final int outlineColor, final int layer) {
        return this.addFormattedText(text, x, y, gap, anchor, outlinedFlag, panelAnchored, color, outlineColor, layer);
    }

    public final void addEffect(final int font, final int frame, final int numberFont, final int numberFrame, final int number, final int layer) {
        final ItemData effect = new ItemData(this.idSource.nextCounter(), (byte)16);
        effect.style = font;
        effect.value = frame;
        final int[] numberArgs = new int[3];
        numberArgs[0] = numberFont;
        numberArgs[1] = numberFrame;
        numberArgs[2] = number;
        effect.payload = numberArgs;
        effect.layer = layer;
        synchronized (this.pendingEffects) {
            this.pendingEffects.addElement(effect);
        }
        try {
            Thread.sleep(5L);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * type picks the paint case (addListPanel uses 12). Calling
     * this again records the new id for layout, but the earlier panel stays registered.
     */
    public final int addLeftPanel(final int x, final int y, final int width, final int height, final int layer, final int step, final int color, final byte type) {
        this.leftPanel = new ItemData(this.idSource.nextCounter(), type);
        this.leftPanel.layer = layer;
        this.leftPanel.x = (short)x;
        this.leftPanel.y = (short)y;
        this.leftPanel.width = (short)width;
        this.leftPanel.height = (short)height;
        this.leftPanel.step = step;
        this.leftPanel.style = color;
        this.leftPanel.payload = new Vector();
        this.leftPanel.extra = new Vector();
        this.registerElement(this.leftPanel);
        return this.leftPanelId = this.leftPanel.id;
    }

    public final int addListPanel(final int x, final int y, final int width, final int height, final int layer, final int step, final int color) {
        return this.addLeftPanel(x, y, width, height, layer, step, color, (byte)12);
    }

    public final int addRightPanel(final int x, final int y, final int width, final int height, final int layer, final int step, final int color) {
        this.rightPanel = new ItemData(this.idSource.nextCounter(), (byte)13);
        this.rightPanel.layer = layer;
        this.rightPanel.x = (short)x;
        this.rightPanel.y = (short)y;
        this.rightPanel.width = (short)width;
        this.rightPanel.height = (short)height;
        this.rightPanel.step = step;
        this.rightPanel.style = color;
        this.rightPanel.payload = new Vector();
        this.rightPanel.extra = new Vector();
        this.registerElement(this.rightPanel);
        this.rightPanelId = this.rightPanel.id;
        // rightPanelY keeps the y the panel was created with. getRightPanelBottom reads it.
        this.rightPanelY = this.rightPanel.y;
        return this.rightPanel.id;
    }

    public final void setLeftPanelColor(final int color) {
        this.leftPanel.style = color;
    }

    public final void setRightPanelColor(final int color) {
        this.rightPanel.style = color;
    }

    public final void appendText(final int panelId, final String text, final int color, final int limit) {
        // Nothing is added once GameWorld.getMessageQueueSize() reaches limit.
        if (GameWorld.getMessageQueueSize() >= limit) {
            return;
        }
        // This replaces the leftPanel field with the element registered under panelId. That
        // element must exist and carry a Vector payload.
        this.leftPanel = (ItemData) this.elementsById.get(new Integer(panelId));
        for (int size = ((Vector) this.leftPanel.payload).size(), i = 0; i < size; ++i) {
            // entries may already be laid out as Vectors, so compare without casting
            if (text.equals(((Vector) this.leftPanel.payload).elementAt(i))) {
                return;
            }
        }
        if (this.leftPanel.type == 12) {
            // The scroll clock resets only when the list was empty, so an entry already moving is
            // not restarted by a new arrival.
            if (((Vector) this.leftPanel.payload).size() == 0) {
                this.leftPanel.changedAt = this.frameCounter;
            }
            ((Vector) this.leftPanel.payload).addElement(text);
            ((Vector) this.leftPanel.extra).addElement(new Integer(color));
        }
        else {
            // Text for the right panel is wrapped to the panel width. Each wrapped line is
            // appended with the same colour argument.
            final String[] markupLines = GameUtil.toMarkupLines(text, this.rightPanel.width, RequestTask.font);
            final Vector[] runs = new Vector[markupLines.length];
            for (int j = 0; j < runs.length; ++j) {
                runs[j] = GameUtil.layoutRichText(markupLines[j], 100000, RequestTask.font, true);
            }
            for (int k = 0; k < markupLines.length; ++k) {
                ((Vector) this.rightPanel.payload).addElement(runs[k]);
                ((Vector) this.rightPanel.extra).addElement(new Integer(color));
            }
            this.rightPanel.changedAt = this.frameCounter;
        }
        // The left panel sits right on top of the right panel when the right panel has lines,
        // otherwise on top of its bottom edge. Example: right y 280, right height 40, left height
        // 20 gives left y 260 with lines and 300 without.
        if (((Vector) this.rightPanel.payload).size() > 0) {
            this.leftPanel.y = (short)(this.rightPanel.y - this.leftPanel.height);
        }
        else {
            this.leftPanel.y = (short)(this.rightPanel.y + this.rightPanel.height - this.leftPanel.height);
        }
    }

    public final void setRightText(final int panelId, final String text, final int color, final int limit) {
        // Nothing is added once GameWorld.getEventQueueSize() reaches limit.
        if (GameWorld.getEventQueueSize() >= limit) {
            return;
        }
        this.rightPanel = (ItemData) this.elementsById.get(new Integer(panelId));
        final String[] markupLines = GameUtil.toMarkupLines(text, this.rightPanel.width, RequestTask.font);
        final Vector[] runs = new Vector[markupLines.length];
        for (int i = 0; i < runs.length; ++i) {
            runs[i] = GameUtil.layoutRichText(markupLines[i], 100000, RequestTask.font, true);
        }
        for (int j = 0; j < markupLines.length; ++j) {
            ((Vector) this.rightPanel.payload).addElement(runs[j]);
            ((Vector) this.rightPanel.extra).addElement(new Integer(color));
        }
        this.rightPanel.changedAt = this.frameCounter;
        this.leftPanel.y = (short)(this.rightPanel.y - this.leftPanel.height);
    }

    public final void setStatusLine(final int x, final int y, final int color, final int outlineColor, final int anchor, final int layer) {
        this.statusLine.x = (short)x;
        this.statusLine.y = (short)y;
        this.statusLine.payload = buildStatusText();
        this.statusLine.style = color;
        this.statusLine.value = outlineColor;
        this.statusLine.anchor = (byte)anchor;
        this.statusLine.layer = layer;
    }

    public final void freeSlot(final int timerKey) {
        this.releaseSlot(timerKey);
    }

    /**
     * The id must be registered: an unknown id makes the lookup return null, and the first
     * assignment then throws NullPointerException.
     */
    public final void setPosition(final int id, final short x, final short y) {
        final ItemData element = (ItemData) this.elementsById.get(new Integer(id));
        element.x = x;
        element.y = y;
    }

    public final void setRightPanelY(final int bottom) {
        // Example: bottom 320 with a panel height of 40 gives y 280.
        this.rightPanel.y = (short)(bottom - this.rightPanel.height);
        if (((Vector) this.rightPanel.payload).size() > 0) {
            this.leftPanel.y = (short)(this.rightPanel.y - this.leftPanel.height);
        }
        else {
            this.leftPanel.y = (short)(this.rightPanel.y + this.rightPanel.height - this.leftPanel.height);
        }
    }

    public static void fillArray(final int[] array, final int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    public final void addHitZone(final int value, final int n, final int n2, final int n3, final int n4, final boolean b, final int n5, final int n6) {
        final IntBox intBox = new IntBox();
        intBox.value = value;
        this.hitZones.addElement(intBox);
    }

    /**
     * Rebuilds the list without every zone whose value equals the given one, duplicates included.
     */
    public final void removeHitZone(final int value) {
        final int size = this.hitZones.size();
        final Vector hitZones = new Vector();
        for (int i = 0; i < size; ++i) {
            final IntBox intBox;
            if ((intBox = (IntBox) this.hitZones.elementAt(i)).value != value) {
                hitZones.addElement(intBox);
            }
        }
        this.hitZones = hitZones;
    }

    public final void notifyHitZones(final int n, final boolean b) {
        // Hit zones keep only their value, so there is nothing to notify.
    }

    public final void clearHitZones() {
        this.hitZones.removeAllElements();
    }

    private static String buildStatusText() {
        // With no map loaded, the status text is empty.
        if (GameWorld.currentMap == null) {
            return "";
        }
        String name;
        // Map names are cut at the first '|'.
        if ((name = GameWorld.currentMap.name).indexOf('|') >= 0) {
            name = name.substring(0, GameWorld.currentMap.name.indexOf('|'));
        }
        // The shown pair is the player's position divided by 8. Integer division rounds toward
        // zero.
        final int tileX = GameWorld.player.mover.getPosX() / 8;
        final int tileY = GameWorld.player.mover.getPosY() / 8;
        final StringBuffer sb = new StringBuffer(name);
        sb.append("(");
        sb.append(tileX);
        sb.append(",");
        sb.append(tileY);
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
    private int lookupSlot(final int timerKey) {
        final Integer slot;
        if ((slot = (Integer) this.slotsByKey.get(new Integer(timerKey))) == null) {
            return -1;
        }
        return slot.intValue();
    }

    /**
     * Only a key that is present sends command 15030, so releasing the same key twice sends the
     * command once.
     */
    private void releaseSlot(final int timerKey) {
        final Integer key = new Integer(timerKey);
        if (this.slotsByKey.containsKey(key)) {
            TimedCache.remove(((Integer) this.slotsByKey.get(key)).intValue());
            this.slotsByKey.remove(key);
            this.sendCommand(15030, new int[] { timerKey });
        }
    }

    /**
     * The id is the key for every later lookup. needsSort makes the next tick resort by layer.
     */
    private void registerElement(final ItemData element) {
        this.elementsById.put(new Integer(element.id), element);
        this.elements.addElement(element);
        this.needsSort = true;
    }

    /**
     * Ids are unique, so only the first match is removed.
     */
    private void removeElementById(final int id) {
        this.elementsById.remove(new Integer(id));
        for (int i = 0; i < this.elements.size(); ++i) {
            if (((ItemData) this.elements.elementAt(i)).id == id) {
                this.elements.removeElementAt(i);
                break;
            }
        }
        this.needsSort = true;
    }

    /**
     * frameCounter advances once per tick. Every changedAt and step timing in paint is measured
     * against it.
     */
    public final void tick() {
        ++this.frameCounter;
        if (this.needsSort) {
            // Shell sort of the elements by draw order (layer)
            final ItemData[] array = new ItemData[this.elements.size()];
            this.elements.copyInto(array);
            final int length = array.length;
            // Shell sort by layer, run only when something was added or removed. The gap index
            // starts at 7 and moves up while the gap is at most length/9, stopping at index 17 at
            // most. The passes then run down through every smaller gap to index 0. Shell sort is
            // not stable, so elements with equal layer can change order relative to each other
            // after any resort.
            int i = 7;
            while (i < 17) {
                if (WorldMap.shellGaps[i] > length / 9) {
                    break;
                }
                ++i;
            }
            for (; i >= 0; --i) {
                for (int gap = WorldMap.shellGaps[i], j = gap; j < length; ++j) {
                    final ItemData element = array[j];
                    int k = j - gap;
                    // The strict > leaves an element in place when layers are equal. The result is
                    // ascending layer, so lower layers paint first and end up underneath.
                    while (k >= 0 && array[k].layer > element.layer) {
                        array[k + gap] = array[k];
                        k -= gap;
                    }
                    array[k + gap] = element;
                }
            }
            this.elements.removeAllElements();
            for (int index = 0; index < length; ++index) {
                this.elements.addElement(array[index]);
            }
            this.needsSort = false;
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
                    final ItemData element = (ItemData) this.elements.elementAt(j);
                    switch (element.type) {
                        case 11: {
                            final int[] timer = (int[]) element.payload;
                            // Timer state machine for type 11. payload[0] is the TimedCache key,
                            // payload[1] is the state (0 wait, 1 running, 2 cooldown) and
                            // payload[2] is the value derived while running. Each continue moves
                            // on to the next element, not to the next case.
                            switch (timer[1]) {
                                case 0: {
                                    final int slot;
                                    if ((slot = this.lookupSlot(timer[0])) == -1) {
                                        continue;
                                    }
                                    if (TimedCache.getPercentElapsed(slot) >= 0) {
                                        timer[1] = 1;
                                        continue;
                                    }
                                    // A slot whose percent is negative is released, which also
                                    // sends command 15030 for this key.
                                    this.releaseSlot(timer[0]);
                                    continue;
                                }
                                case 1: {
                                    final int slot;
                                    if ((slot = this.lookupSlot(timer[0])) == -1) {
                                        element.step = 0;
                                        timer[1] = 2;
                                        continue;
                                    }
                                    final int percentElapsed;
                                    if ((percentElapsed = TimedCache.getPercentElapsed(slot)) >= 0) {
                                        // Remaining share of height. Example: height 32 at 25
                                        // percent elapsed gives 32*75/100 = 24.
                                        timer[2] = element.height * (100 - percentElapsed) / 100;
                                        continue;
                                    }
                                    element.step = 0;
                                    timer[1] = 2;
                                    this.releaseSlot(timer[0]);
                                    continue;
                                }
                                case 2: {
                                    // step is tested before it is incremented, so the
                                    // cooldown covers eight ticks (step 0 to 7) before the
                                    // element goes back to waiting.
                                    if (element.step > 6) {
                                        timer[1] = 0;
                                    }
                                    ++element.step;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                    }
                }
                if (this.activePopup == null) {
                    synchronized (this.pendingPopups) {
                        // Only one popup is active at a time. The queue is read under its own lock
                        // because addPopupText may add to it from another thread.
                        if (this.pendingPopups.size() > 0) {
                            this.activePopup = (ItemData) this.pendingPopups.elementAt(0);
                            this.pendingPopups.removeElementAt(0);
                        }
                    }
                    if (this.activePopup != null) {
                        final int popupWidth = this.fonts[this.activePopup.style].getFrameWidth(this.activePopup.value) + RequestTask.font.stringWidth((String) this.activePopup.payload);
                        // The popup's total width is the icon frame plus the text. Its x starts
                        // at screenWidth minus that total, so it lines up with the right
                        // screen edge. Example: screen 240 and content 100 give x 140.
                        this.activePopup.x = (short)(GameConfig.screenWidth - popupWidth);
                        this.activePopup.width = (short)popupWidth;
                        this.activePopup.height = (short)(RequestTask.fontHeight + 2);
                        this.activePopup.step = 0;
                    }
                }
                else {
                    ++this.activePopup.step;
                    // The popup holds for 30 ticks, then slides right by scrollStep per tick until
                    // x reaches screenWidth, and is then dropped. With the numbers above and
                    // scrollStep 3, that is 34 more ticks.
                    if (this.activePopup.step > 30) {
                        if (this.activePopup.x < GameConfig.screenWidth) {
                            this.activePopup.x += (short)this.scrollStep;
                        }
                        else {
                            this.activePopup = null;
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
                        final int[] numberArgs = (int[]) this.activeEffect.payload;
                        final int digitWidth = this.fonts[numberArgs[0]].getFrameWidth(numberArgs[1]);
                        // Effect width is the digit count times the digit frame width, plus the
                        // prefix frame at index +10, plus the icon frame. Example: value 125 with
                        // 8 px digits and a 6 px prefix gives 30 before the icon.
                        final int numberWidth = String.valueOf(numberArgs[2]).length() * digitWidth + this.fonts[numberArgs[0]].getFrameWidth(numberArgs[1] + 10);
                        final int effectWidth = numberWidth + this.fonts[this.activeEffect.style].getFrameWidth(this.activeEffect.value);
                        this.activeEffect.x = (short)(GameConfig.screenWidth - effectWidth);
                        this.activeEffect.width = (short)effectWidth;
                        this.activeEffect.height = (short)(RequestTask.fontHeight + 2);
                        this.activeEffect.step = 0;
                    }
                }
                else {
                    ++this.activeEffect.step;
                    // An effect does not slide. It is simply dropped after 31 ticks.
                    if (this.activeEffect.step > 30) {
                        this.activeEffect = null;
                    }
                }
                // The status text is rebuilt every phase-3 tick, so the shown position stays
                // current.
                this.statusLine.payload = buildStatusText();
                break;
            }
        }
    }

    /**
     * The sorted elements, the active popup, the active effect and the status line are drawn only
     * in phase 3, and in that order. The two panels are drawn last in every phase, so they always
     * end up on top.
     */
    public final void paint(final Graphics graphics, final int minLayer, final int maxLayer) {
        switch (this.phase) {
            case 3: {
                if (this.elements != null) {
                    // A counter that runs out removes itself while it paints, so the loop walks a
                    // copy of the list.
                    final Object[] elements = new Object[this.elements.size()];
                    this.elements.copyInto(elements);
                    for (int size = elements.length, i = 0; i < size; ++i) {
                        this.paintElement(graphics, (ItemData) elements[i], minLayer, maxLayer);
                    }
                }
                if (this.activePopup != null) {
                    this.paintElement(graphics, this.activePopup, minLayer, maxLayer);
                }
                if (this.activeEffect != null) {
                    this.paintElement(graphics, this.activeEffect, minLayer, maxLayer);
                }
                if (this.statusLine != null) {
                    this.paintElement(graphics, this.statusLine, minLayer, maxLayer);
                    break;
                }
                break;
            }
        }
        this.paintElement(graphics, this.leftPanel, minLayer, maxLayer);
        this.paintElement(graphics, this.rightPanel, minLayer, maxLayer);
    }

    private void paintElement(final Graphics graphics, final ItemData element, final int minLayer, final int maxLayer) {
        if (element == null) {
            return;
        }
        // paint only draws elements whose layer lies in [minLayer, maxLayer], both ends
        // inclusive.
        if (element.layer > maxLayer || element.layer < minLayer) {
            return;
        }
        switch (element.type) {
            default: {
                break;
            }
            case 14: {
                int seconds;
                // A negative remaining time is shown as 0.
                if ((seconds = TimedCache.getSecondsRemaining(((Integer) element.payload).intValue())) < 0) {
                    seconds = 0;
                }
                GameUtil.drawSpriteText(graphics, this.fonts[element.style], element.value, String.valueOf(seconds), element.x, element.y, element.transform, element.anchor);
                final int digitsWidth = String.valueOf(seconds).length() * this.fonts[element.style].getFrameWidth(element.value);
                GameUtil.drawOutlinedString(graphics, "'", element.x + digitsWidth, element.y, 16777215, 0, element.anchor);
                // When the countdown reaches 0, the element removes itself during paint and sends
                // command 15060 with its int[] extra, which holds the commandArg given to
                // addCounter.
                if (seconds == 0) {
                    this.removeElementById(element.id);
                    this.sendCommand(15060, element.extra);
                }
                break;
            }
            case 17: {
                final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int y;
                // Vertical anchor shared by status line, popups, effects and panel-anchored text. Such
                // an element sits above the left panel if it has entries, otherwise above the
                // right panel's top edge if that has entries, otherwise above the right panel's
                // bottom edge. The last case reads the right panel without a null check, so a
                // right panel must be registered before any of these paint.
                if (left != null && ((Vector) left.payload).size() > 0) {
                    y = left.y - element.height;
                }
                else if (right != null && ((Vector) right.payload).size() > 0) {
                    y = right.y - element.height;
                }
                else {
                    y = right.y + right.height - element.height;
                }
                graphics.setColor(element.style);
                if (element.payload != null) {
                    GameUtil.drawOutlinedString(graphics, (String) element.payload, element.x, y, element.style, element.value, element.anchor);
                }
                break;
            }
            case 15: {
                final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int y;
                if (left != null && ((Vector) left.payload).size() > 0) {
                    y = left.y - element.height;
                }
                else if (right != null && ((Vector) right.payload).size() > 0) {
                    y = right.y - element.height;
                }
                else {
                    y = right.y + right.height - element.height;
                }
                // For the first two ticks after a popup becomes active (step 0 and 1), only a
                // white (0xFFFFFF) box of its full size is drawn. The icon and text appear from
                // the third tick on.
                if (element.step > 1) {
                    final int frameWidth = this.fonts[element.style].getFrameWidth(element.value);
                    this.fonts[element.style].drawTransformedAnchored(graphics, element.value, element.x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                    GameUtil.drawOutlinedString(graphics, (String) element.payload, element.x + frameWidth, y, ((Integer) element.extra).intValue(), 0, Graphics.BOTTOM | Graphics.LEFT);
                    if (element.badge != null) {
                        final int[] badge = (int[]) element.badge;
                        final short x = element.x;
                        final int badgeY = y + 1;
                        if (badge[2] > 0) {
                            // A prefix frame at index badge[1] + 10 is drawn to the left of the
                            // right-aligned number, and only when the number is positive.
                            this.fonts[badge[0]].drawTransformedAnchored(graphics, badge[1] + 10, x + frameWidth - (String.valueOf(badge[2]).length() * this.fonts[badge[0]].getFrameWidth(badge[1]) + this.fonts[badge[0]].getFrameWidth(badge[1] + 10)), badgeY, 0, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        GameUtil.drawSpriteText(graphics, this.fonts[badge[0]], badge[1], String.valueOf(badge[2]), x + frameWidth, badgeY, 0, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    return;
                }
                if (element.step >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(element.x, y - element.height, element.width, element.height);
                }
                break;
            }
            case 16: {
                final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                int y;
                if (left != null && ((Vector) left.payload).size() > 0) {
                    y = left.y;
                }
                else if (right != null && ((Vector) right.payload).size() > 0) {
                    y = right.y;
                }
                else {
                    y = right.y + right.height;
                }
                // Like popups, an effect shows a white box for two ticks before its content. The
                // content is the icon, an optional prefix frame (index +10, when the number is 0
                // or more), and then the digits.
                if (element.step > 1) {
                    final int[] numberArgs = (int[]) this.activeEffect.payload;
                    final short x = element.x;
                    this.fonts[element.style].drawTransformedAnchored(graphics, element.value, x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                    int nextX = x + this.fonts[element.style].getFrameWidth(element.value);
                    if (numberArgs[2] >= 0) {
                        this.fonts[numberArgs[0]].drawTransformedAnchored(graphics, numberArgs[1] + 10, nextX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                        nextX += this.fonts[numberArgs[0]].getFrameWidth(numberArgs[1] + 10);
                    }
                    GameUtil.drawSpriteText(graphics, this.fonts[numberArgs[0]], numberArgs[1], String.valueOf(numberArgs[2]), nextX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                    return;
                }
                if (element.step >= 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(element.x, y - element.height, element.width, element.height);
                }
                break;
            }
            case 7: {
                GameUtil.drawSpriteText(graphics, this.fonts[element.style], element.value, (String) element.payload, element.x, element.y, element.transform, element.anchor);
                break;
            }
            case 13: {
                final Vector lines = (Vector) element.payload;
                final Vector colors = (Vector) element.extra;
                if (lines.size() <= 0) {
                    break;
                }
                GameUtil.fillAlphaRect(graphics, element.style, element.x, element.y, element.width, element.height);
                // The caller's clip is saved and restored afterwards, because the text is clipped
                // to the panel rectangle.
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.setClip(element.x, element.y, element.width, element.height);
                final Vector firstLine = (Vector) lines.elementAt(0);
                final int firstColor = ((Integer) colors.elementAt(0)).intValue();
                // Right-panel scroller. With value 0, the first two lines stay still for more than
                // 20 frames. With value 1, up to three lines move up 2 px per frame. Once they
                // have moved more than one font height, the first line is dropped and the panel
                // goes back to still.
                if (element.value == 0) {
                    GameUtil.drawRichLines(graphics, firstLine, element.x, element.y + (element.height >> 2) - (RequestTask.font.getHeight() >> 1) + 2, firstColor, 0, false, Graphics.TOP | Graphics.LEFT);
                    if (lines.size() > 1) {
                        final Vector secondLine = (Vector) lines.elementAt(1);
                        final int secondColor = ((Integer) colors.elementAt(1)).intValue();
                        GameUtil.drawRichLines(graphics, secondLine, element.x, element.y + element.height / 2 + (element.height >> 2) - (RequestTask.font.getHeight() >> 1) + 2, secondColor, 0, false, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.frameCounter - element.changedAt > 20) {
                        element.value = 1;
                        element.changedAt = this.frameCounter;
                    }
                }
                else {
                    GameUtil.drawRichLines(graphics, firstLine, element.x, element.y - (this.frameCounter - element.changedAt << 1) + (element.height >> 2) - (RequestTask.font.getHeight() >> 1) + 2, firstColor, 0, false, Graphics.TOP | Graphics.LEFT);
                    if (lines.size() > 1) {
                        final Vector secondLine = (Vector) lines.elementAt(1);
                        final int secondColor = ((Integer) colors.elementAt(1)).intValue();
                        GameUtil.drawRichLines(graphics, secondLine, element.x, element.y + element.height / 2 - (this.frameCounter - element.changedAt << 1) + (element.height >> 2) - (RequestTask.font.getHeight() >> 1) + 2, secondColor, 0, false, Graphics.TOP | Graphics.LEFT);
                    }
                    if (lines.size() > 2) {
                        final Vector thirdLine = (Vector) lines.elementAt(2);
                        final int thirdColor = ((Integer) colors.elementAt(2)).intValue();
                        GameUtil.drawRichLines(graphics, thirdLine, element.x, element.y + element.height - (this.frameCounter - element.changedAt << 1) + (element.height >> 2) - (RequestTask.font.getHeight() >> 1) + 2, thirdColor, 0, false, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.frameCounter - element.changedAt << 1 > RequestTask.font.getHeight()) {
                        element.value = 0;
                        lines.removeElementAt(0);
                        colors.removeElementAt(0);
                        // When the last line is gone, the left panel drops down to the right
                        // panel's bottom edge, the same rule as the empty case in setRightPanelY.
                        if (lines.size() == 0) {
                            this.leftPanel.y = (short)(this.rightPanel.y + this.rightPanel.height - this.leftPanel.height);
                        }
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 12: {
                final Vector entries = (Vector) element.payload;
                final Vector colors = (Vector) element.extra;
                if (entries.size() <= 0) {
                    break;
                }
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.setClip(element.x, element.y, element.width, element.height);
                GameUtil.fillAlphaRect(graphics, element.style, element.x, element.y, element.width, element.height);
                final Object first;
                Vector runs;
                // text is laid out lazily the first time it scrolls in
                if ((first = entries.elementAt(0)) instanceof String) {
                    runs = GameUtil.layoutRichText((String) first, 100000, RequestTask.font, true);
                    entries.setElementAt(runs, 0);
                }
                else {
                    runs = (Vector) first;
                }
                final int color = ((Integer) colors.elementAt(0)).intValue();
                graphics.setClip(element.x, element.y, element.width, element.height);
                // The text starts at the panel's right edge and moves left 4 px per frame.
                final int textWidth = GameUtil.drawRichLines(graphics, runs, element.x + element.width - (this.frameCounter - element.changedAt << 2), element.y + (element.height >> 1) - (RequestTask.font.getHeight() >> 1), color, 0, false, Graphics.TOP | Graphics.LEFT);
                // Drops the entry once it has moved past its own width plus the panel width, less
                // 20. Example: panel 200 and text 150 give a threshold of 330, reached after 83
                // frames. The next entry then starts from the right edge.
                if (this.frameCounter - element.changedAt << 2 > textWidth + element.width - 20) {
                    entries.removeElementAt(0);
                    colors.removeElementAt(0);
                    element.changedAt = this.frameCounter;
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 8: {
                this.fonts[element.style].drawTransformedAnchored(graphics, element.value, element.x, element.y, element.transform, element.anchor);
                final int[] motion = (int[]) element.payload;
                // payload[5] is the frame on which the next step is due. After each step it moves
                // forward by payload[2] ticks.
                if (this.frameCounter >= motion[5]) {
                    motion[5] = this.frameCounter + motion[2];
                    if (motion[0] == 0) {
                        element.x += (short)motion[1];
                        // When the element reaches the turn-around point, it is clamped there and
                        // the step is reversed. The turn-around point then moves back by the
                        // travel distance, and the distance flips sign. Example: x 100, travel 12
                        // gives limit 112. At 112 the step becomes negative and the limit becomes
                        // 100; at 100 the limit becomes 112 again.
                        if ((motion[1] > 0 && element.x >= motion[4]) || (motion[1] < 0 && element.x <= motion[4])) {
                            element.x = (short)motion[4];
                            motion[1] = -motion[1];
                            motion[4] -= motion[3];
                            motion[3] = -motion[3];
                        }
                    }
                    else {
                        element.y += (short)motion[1];
                        if ((motion[1] > 0 && element.y >= motion[4]) || (motion[1] < 0 && element.y <= motion[4])) {
                            element.y = (short)motion[4];
                            motion[1] = -motion[1];
                            motion[4] -= motion[3];
                            motion[3] = -motion[3];
                        }
                    }
                }
                break;
            }
            case 9: {
                final int[] frames = (int[]) element.payload;
                // Moves to the next frame only once more than value ticks have passed since the
                // last change. After the last index it wraps to 0.
                if (this.frameCounter > element.changedAt + element.value) {
                    if (element.step >= frames.length - 1) {
                        element.step = 0;
                    }
                    else {
                        ++element.step;
                    }
                    element.changedAt = this.frameCounter;
                }
                // A negative style or a negative frame entry gives a blank frame for that step
                // instead of a draw.
                if (element.visible && element.style >= 0 && frames[element.step] >= 0) {
                    this.fonts[element.style].drawTransformedAnchored(graphics, frames[element.step], element.x, element.y, element.transform, element.anchor);
                }
                break;
            }
            case 10: {
                final int[] blink = (int[]) element.payload;
                // Advances one blink state every 8 frames. States run from 0 to 22, so the full
                // cycle is 23 * 8 = 184 frames.
                if (this.frameCounter - element.changedAt > 7) {
                    element.changedAt = this.frameCounter;
                    if (element.step > 21) {
                        element.step = 0;
                    }
                    else {
                        ++element.step;
                    }
                }
                // style picks the blink mode, which is why setBlinkMode switches every type-10
                // element at once. With 0, the element shows one pair of frames in states 0 to 6
                // (always, if payload[1] is -1), a single frame in states 7 to 13, and nothing
                // after that. With any other value, the payload[0]/[1] frame stays on and the
                // second frame flashes on even states.
                if (element.style == 0) {
                    if ((element.step >= 0 && element.step <= 6) || blink[1] == -1) {
                        final int digitWidth = this.fonts[blink[2]].getFrameWidth(blink[3] + blink[4]);
                        this.fonts[blink[2]].drawTransformedAnchored(graphics, blink[3] + 10, element.x - digitWidth, element.y + element.height, element.transform, element.anchor);
                        this.fonts[blink[2]].drawTransformedAnchored(graphics, blink[3] + blink[4], element.x, element.y + element.height, element.transform, element.anchor);
                        return;
                    }
                    if (element.step >= 7 && element.step <= 13) {
                        this.fonts[blink[0]].drawTransformedAnchored(graphics, blink[1], element.x, element.y, element.transform, element.anchor);
                    }
                }
                else {
                    int iconWidth = 0;
                    if (blink[1] != -1) {
                        this.fonts[blink[0]].drawTransformedAnchored(graphics, blink[1], element.x, element.y + element.height, element.transform, element.anchor);
                        iconWidth = this.fonts[blink[0]].getFrameWidth(blink[1]);
                    }
                    if (element.step % 2 == 0) {
                        this.fonts[blink[2]].drawTransformedAnchored(graphics, blink[3] + blink[4], element.x - iconWidth, element.y + element.height + 1, element.transform, element.anchor);
                    }
                }
                break;
            }
            case 6: {
                graphics.setColor(element.style);
                graphics.fillRect(element.x, element.y, element.width * element.value / 10000, element.height);
                break;
            }
            case 5: {
                graphics.setColor(element.style);
                graphics.drawLine(element.x, element.y, element.x + element.width, element.y + element.height);
                break;
            }
            case 4: {
                graphics.setColor(element.style);
                graphics.fillRect(element.x, element.y, element.width, element.height);
                break;
            }
            case 3: {
                graphics.setColor(element.style);
                graphics.drawRect(element.x, element.y, element.width, element.height);
                break;
            }
            case 2: {
                // Out-of-range font or frame indices are skipped instead of drawn.
                if (element.style >= this.fonts.length || element.value >= this.fonts[element.style].getFrameCount()) {
                    break;
                }
                this.fonts[element.style].drawTransformedAnchored(graphics, element.value, element.x, element.y, element.transform, element.anchor);
                break;
            }
            // style here is a key into GameWorld.spriteById. The content is drawn at the centre of
            // the box.
            case 1: {
                ((MenuItem) GameWorld.spriteById.get(new Integer(element.style))).paintContent(graphics, element.x + (element.width >> 1), element.y + (element.height >> 1));
                break;
            }
            case 0: {
                ((MenuItem) GameWorld.spriteById.get(new Integer(element.style))).paint(graphics, 0, 0);
                break;
            }
            case 18: {
                int y = element.y;
                final int[] options = (int[]) element.extra;
                // With extra[1] == 1 the text uses the panel anchor rule. extra[4] (gap in
                // addFormattedText) adds extra space above it.
                if (options[1] == 1) {
                    final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                    final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                    if (left != null && ((Vector) left.payload).size() > 0) {
                        y = left.y - element.height - options[4];
                    }
                    else if (right != null && ((Vector) right.payload).size() > 0) {
                        y = right.y - element.height - options[4];
                    }
                    else {
                        y = right.y + right.height - element.height - options[4];
                    }
                }
                Font font;
                if (element.badge != null) {
                    font = (Font) element.badge;
                }
                else {
                    font = RequestTask.font;
                }
                // Layout is redone on every paint, so a new String in payload shows up at once.
                final Vector richText = GameUtil.layoutRichText((String) element.payload, GameConfig.screenWidth, font, true);
                if (options[0] == 1) {
                    GameUtil.drawRichLines(graphics, richText, element.x, y, options[2], options[3], true, element.anchor, font);
                }
                else {
                    GameUtil.drawRichLines(graphics, richText, element.x, y, options[2], options[3], false, element.anchor, font);
                }
                // A per-element Font in badge is set during drawing. Setting RequestTask.font back
                // afterwards keeps it from carrying over to later draws.
                graphics.setFont(RequestTask.font);
                break;
            }
            case 19: {
                GameUtil.fillAlphaRect(graphics, element.style, element.x, element.y, element.width, element.height);
                break;
            }
            // Like getElementBounds, y moves up by the height of each panel that has
            // entries, so this sprite follows the panels as they grow.
            case 20: {
                if (element.style >= this.fonts.length || element.value >= this.fonts[element.style].getFrameCount()) {
                    break;
                }
                int y = element.y;
                final ItemData left = (ItemData) this.elementsById.get(new Integer(this.leftPanelId));
                final ItemData right = (ItemData) this.elementsById.get(new Integer(this.rightPanelId));
                if (left != null && ((Vector) left.payload).size() > 0) {
                    y -= left.height;
                }
                if (right != null && ((Vector) right.payload).size() > 0) {
                    y -= right.height;
                }
                this.fonts[element.style].drawTransformedAnchored(graphics, element.value, element.x, y, element.transform, element.anchor);
            }
        }
    }

    /**
     * Group ids come from their own counter, separate from element ids.
     */
    public final int createGroup() {
        final RouteStep group = new RouteStep();
        group.id = this.groupIdSource.nextCounter();
        this.groups.put(new Integer(group.id), group);
        return group.id;
    }

    /**
     * Template elements get id -1 and are never registered; they exist only inside the group. Each
     * call grows the templates array by one copy.
     */
    public final void addGroupElement(final int groupId, final byte type, final int layer, final byte transform, final byte anchor, final short x, final short y, final short width, final short height, final int style, final int value, final Object payload, final Object extra, final int step, final int changedAt) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(groupId));
        final ItemData template = new ItemData(-1, type);
        template.layer = layer;
        template.transform = transform;
        template.anchor = anchor;
        template.x = x;
        template.y = y;
        template.width = width;
        template.height = height;
        template.style = style;
        template.value = value;
        template.payload = payload;
        template.extra = extra;
        template.step = step;
        template.changedAt = changedAt;
        final ItemData[] grown = new ItemData[routeStep.templates.length + 1];
        System.arraycopy(routeStep.templates, 0, grown, 0, routeStep.templates.length);
        grown[routeStep.templates.length] = template;
        routeStep.templates = grown;
    }

    /**
     * Creates one registered element per template, in template order, and returns the first new
     * id, or -1 for an empty group.
     */
    public final int instantiateGroup(final int groupId, final short x, final short y, final int[] ints, final Object[] objects) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(groupId));
        final int length = routeStep.templates.length;
        int firstId = -1;
        for (int i = 0; i < length; ++i) {
            final ItemData template = routeStep.templates[i];
            final ItemData element = new ItemData(this.idSource.nextCounter(), template.type);
            element.template = template;
            // The new element keeps a link to its template, so applyGroupToRange can later
            // re-resolve it at a new origin or with new arguments.
            resolveTemplate(element, x, y, ints, objects);
            this.registerElement(element);
            if (firstId == -1) {
                firstId = element.id;
            }
        }
        return firstId;
    }

    /**
     * Re-resolves the instance in place against a new origin and new arguments. Ids and draw order
     * stay the same.
     */
    public final void applyGroupToRange(final int groupId, final int firstId, final short x, final short y, final int[] ints, final Object[] objects) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(groupId));
        // The instance is treated as the id range [firstId, firstId + template count). This only
        // matches the elements instantiateGroup created if those elements took consecutive ids
        // from idSource.
        final int endId = firstId + routeStep.templates.length;
        for (int size = this.elements.size(), i = 0; i < size; ++i) {
            final ItemData element;
            if ((element = (ItemData) this.elements.elementAt(i)).id >= firstId && element.id < endId) {
                resolveTemplate(element, x, y, ints, objects);
            }
        }
    }

    public final void removeGroupRange(final int groupId, final int firstId) {
        final RouteStep routeStep = (RouteStep) this.groups.get(new Integer(groupId));
        final int endId = firstId + routeStep.templates.length;
        // Walks backwards so that removeElementAt does not shift elements the loop has yet to
        // visit.
        for (int i = this.elements.size() - 1; i >= 0; --i) {
            final ItemData element;
            if ((element = (ItemData) this.elements.elementAt(i)).id >= firstId && element.id < endId) {
                this.elementsById.remove(new Integer(element.id));
                this.elements.removeElementAt(i);
            }
        }
        this.needsSort = true;
    }

    // A negative template value -k takes its actual value from index k-1 of the supplied arguments
    private void resolveTemplate(final ItemData element, final short x, final short y, final int[] ints, final Object[] objects) {
        // Template reference example: a template transform of -2 reads ints[1], and a template
        // payload of Integer(-1) reads objects[0]. x and y are never templated; the instance
        // origin is always added to them.
        final ItemData template = element.template;
        element.layer = template.layer;
        if (template.transform < 0) {
            element.transform = (byte)ints[-1 - template.transform];
        }
        else {
            element.transform = template.transform;
        }
        if (template.anchor < 0) {
            element.anchor = (byte)ints[-1 - template.anchor];
        }
        else {
            element.anchor = template.anchor;
        }
        element.x = (short)(template.x + x);
        element.y = (short)(template.y + y);
        if (template.width < 0) {
            element.width = (short)ints[-1 - template.width];
        }
        else {
            element.width = template.width;
        }
        if (template.height < 0) {
            element.height = (short)ints[-1 - template.height];
        }
        else {
            element.height = template.height;
        }
        if (template.style < 0) {
            element.style = ints[-1 - template.style];
        }
        else {
            element.style = template.style;
        }
        if (template.value < 0) {
            element.value = ints[-1 - template.value];
        }
        else {
            element.value = template.value;
        }
        if (template.payload != null && template.payload instanceof Integer) {
            final int ref;
            if ((ref = ((Integer) template.payload).intValue()) < 0) {
                element.payload = objects[-1 - ref];
            }
            else {
                element.payload = template.payload;
            }
        }
        else {
            element.payload = template.payload;
        }
        if (template.extra != null && template.extra instanceof Integer) {
            final int ref;
            if ((ref = ((Integer) template.extra).intValue()) < 0) {
                element.extra = objects[-1 - ref];
            }
            else {
                element.extra = template.extra;
            }
        }
        else {
            element.extra = template.extra;
        }
        if (template.step < 0) {
            element.step = ints[-1 - template.step];
        }
        else {
            element.step = template.step;
        }
        // changedAt in a template is relative, so each instance gets its timing offset from the
        // frame it was resolved on. layer is copied unchanged from the template, so re-resolving
        // never changes draw order, which is why applyGroupToRange does not set needsSort.
        element.changedAt = template.changedAt + this.frameCounter;
        element.visible = true;
    }

    /**
     * 0 selects the right panel. Any other value selects the left panel.
     */
    public final int getItemCount(final int panel) {
        if (panel == 0) {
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
        return this.rightPanelY + this.rightPanel.height;
    }

    /**
     * rect holds x, y, width, height, in the same order getElementBounds returns them.
     */
    public static boolean containsPoint(final int x, final int y, final int[] rect) {
        return GameUtil.pointInRect(rect[0], rect[1], rect[2], rect[3], x, y);
    }
}
