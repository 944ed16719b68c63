/*
 * Draws a single line of text inside a padded box, with an optional background, corner icon,
 * outline or rich markup, and marquee scrolling when the text is wider than the box.
 * updateTextSize measures the text into data[14] and textWidth, and updateOverflow compares that
 * width with the inner width; setFont runs both, and setBounds reruns the comparison. tick draws
 * the text at an anchor-dependent position shifted by scrollOffset. scroll, called repeatedly
 * through Countable, moves scrollOffset only while scrolling is on and the text overflows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWidget extends GameObject implements Countable, Tickable {
    public String text;
    public boolean outlined;
    public int textColor;
    public int borderColor;
    public int anchor;
    public int[] background;
    public Sprite icon;
    public int iconFrame;
    /**
     * Turned on and off through setScrolling; scroll and the clip in tick act only when this and
     * overflowing are both set.
     */
    private boolean scrolling;
    private boolean overflowing;
    public int textWidth;
    /**
     * The number of pixels scrollOffset moves on each scroll call.
     */
    private int scrollSpeed = 3;
    public boolean richText;
    public boolean ellipsize;
    /**
     * Added to the x position of the text in tick; 0 means no shift.
     */
    public int scrollOffset;
    /**
     * Set while a non-looping scroll is moving the text back to the right.
     */
    private boolean scrollingBack;
    /**
     * When true, the text leaves on the left and re-enters from the right; when false, it bounces
     * back and forth.
     */
    public boolean loopScroll = true;

    public TextWidget(ScriptSession host, int dataHandle, int[] state, String name) {
        super(host, state, name);
    }

    public final GameObject duplicate(ScriptSession host) {
        // The dataHandle argument is not used by the constructor. The scrolling flag is not
        // copied, so the copy does not scroll until setScrolling(true) is called on it.
        TextWidget copy = new TextWidget(host, 0, this.copyData(), this.name);
        this.copyTo(copy);
        copy.text = text;
        copy.outlined = this.outlined;
        copy.textColor = this.textColor;
        copy.borderColor = this.borderColor;
        copy.anchor = this.anchor;
        copy.icon = this.icon;
        copy.iconFrame = this.iconFrame;
        copy.overflowing = this.overflowing;
        copy.textWidth = this.textWidth;
        copy.scrollSpeed = this.scrollSpeed;
        copy.richText = this.richText;
        copy.ellipsize = this.ellipsize;
        copy.scrollOffset = this.scrollOffset;
        copy.scrollingBack = this.scrollingBack;
        copy.loopScroll = this.loopScroll;
        if (this.background != null) {
            copy.background = new int[this.background.length];
            System.arraycopy(this.background, 0, copy.background, 0, copy.background.length);
        }
        return copy;
    }

    public final void setFont(Font value) {
        super.setFont(value);
        // Width and height depend on the font, so the text is measured again, and with it whether
        // it overflows.
        this.updateTextSize();
        this.updateOverflow();
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        this.updateOverflow();
    }

    public void updateOverflow() {
        // Overflow means the text is wider than the box minus its left and right insets: a width
        // of 100 with insets of 4 and 4 leaves 92, so text 120 wide overflows.
        if (this.data[5] - this.data[9] - this.data[11] < this.textWidth) {
            this.overflowing = true;
        } else {
            this.overflowing = false;
        }
    }

    public void updateTextSize() {
        // Outlined text is measured with the GameUtil helpers, plain text with the font's own
        // metrics.
        if (this.outlined) {
            this.data[16] = GameUtil.measureHeight(this.font);
            this.data[14] = GameUtil.measureText(this.text, this.font);
        } else {
            this.data[16] = this.font.getHeight();
            this.data[14] = this.font.stringWidth(this.text);
        }
        this.textWidth = this.data[14];
    }

    public final void setRichText(boolean value) {
        this.richText = value;
        if (this.text != null) {
            // The value returned by drawRichText with a null Graphics is taken as the markup
            // width; the height in slot 16 is left unchanged.
            this.data[14] = GameUtil.drawRichText(null, this.text, 0, 0, 0, 0, true, 0);
            this.textWidth = this.data[14];
        }
    }

    public final void tick() {
        // Inside an overflowing container, drawing is clipped to the computed clip. Otherwise clipRect is
        // reset to the full screen, so the later intersection starts from the whole screen.
        if (this.hasOverflowingAncestor()) {
            this.computeClipRect(super.clipRect);
            RequestTask.graphics.setClip(super.clipRect[0], super.clipRect[1], super.clipRect[2], super.clipRect[3]);
        } else {
            super.clipRect[0] = 0;
            super.clipRect[1] = 0;
            super.clipRect[2] = GameConfig.screenWidth;
            super.clipRect[3] = GameConfig.screenHeight;
        }
        if (this.background != null) {
            GameUtil.drawNestedRects(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.background);
        }
        if (this.icon != null) {
            GameUtil.drawCornerSprites(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.icon, this.iconFrame);
        }
        if (this.text != null) {
            int x = this.data[31];
            int y = this.data[32];
            int innerWidth = this.data[5] - this.data[9] - this.data[11];
            int innerHeight = this.data[6] - this.data[10] - this.data[12];
            int textAnchor = this.anchor;
            // HCENTER|VCENTER centres vertically by hand and then draws with HCENTER|TOP. For
            // example, an inner height of 30 and a font height of 12 give a drop of 9.
            switch (textAnchor) {
                case Graphics.HCENTER | Graphics.VCENTER:
                    x += this.scrollOffset + this.data[7] + this.data[9] + innerWidth / 2;
                    y += this.data[8] + this.data[10] + (innerHeight - this.font.getHeight()) / 2;
                    textAnchor = Graphics.HCENTER | Graphics.TOP;
                    break;
                // Left-aligned cases start at the top-left corner of the inner box and keep the
                // anchor as given.
                case Graphics.VCENTER | Graphics.LEFT:
                    x += this.scrollOffset + this.data[7] + this.data[9];
                    y += this.data[8] + this.data[10];
                    break;
                case Graphics.HCENTER | Graphics.TOP:
                    x += this.scrollOffset + this.data[7] + this.data[9] + innerWidth / 2;
                    y += this.data[8] + this.data[10];
                    break;
                default:
                    x += this.scrollOffset + this.data[7] + this.data[9];
                    y += this.data[8] + this.data[10];
                    break;
            }
            // clipRect becomes the visible clip intersected with the unscrolled inner box, so
            // scrolled text is cut at the box edges.
            GameUtil.intersectRect(super.clipRect[0], super.clipRect[1], super.clipRect[2], super.clipRect[3], this.data[31] + this.data[7] + this.data[9], this.data[32] + this.data[8] + this.data[10], innerWidth, innerHeight, super.clipRect);
            // The narrowed clip is applied only while the text is actually scrolling; otherwise
            // the clip set earlier in tick stays in force.
            if (this.scrolling && this.overflowing) {
                RequestTask.graphics.setClip(super.clipRect[0], super.clipRect[1], super.clipRect[2], super.clipRect[3]);
            }
            RequestTask.graphics.setFont(this.font);
            if (this.richText) {
                GameUtil.drawRichText(RequestTask.graphics, this.text, x, y, this.textColor, this.borderColor, this.outlined, textAnchor, this.font);
            } else if (this.outlined) {
                GameUtil.drawThickOutlinedString(RequestTask.graphics, this.text, x, y, this.textColor, this.borderColor, textAnchor);
            } else {
                RequestTask.graphics.setColor(this.textColor);
                RequestTask.graphics.drawString(this.text, x, y, textAnchor);
            }
            // The clip goes back to the full screen and the font to the default, so later drawing
            // is unaffected.
            RequestTask.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            RequestTask.graphics.setFont(RequestTask.font);
        }
    }

    public final void scroll() {
        if (this.scrolling && this.overflowing) {
            if (this.scrollingBack) {
                if (this.scrollOffset > 5) {
                    this.scrollingBack = false;
                } else {
                    this.scrollOffset += this.scrollSpeed;
                }
            } else {
                // Without looping, the text moves left until its right end is 5 pixels inside the
                // right edge, then turns back. With an inner width of 92, text 120 wide and a
                // speed of 3, the offset falls to -36, because -36 < 92 - 120 - 5 = -33, and then
                // climbs until it passes 5.
                if (!this.loopScroll && this.scrollOffset < this.data[5] - this.textWidth - this.data[9] - this.data[11] - 5) {
                    this.scrollingBack = true;
                    return;
                }
                this.scrollOffset -= this.scrollSpeed;
                // With looping, once the right end of the text has passed the left edge, as at
                // offset -123 for text 120 wide, the text restarts at the inner width, off the
                // right side.
                if (this.scrollOffset + this.textWidth < 0 && this.loopScroll) {
                    this.scrollOffset = this.data[5] - this.data[9] - this.data[11];
                }
            }
        }
    }

    public final boolean canScroll() {
        if (this.scrolling && this.overflowing) {
            return true;
        }
        return false;
    }

    public final void setScrolling(boolean value) {
        this.scrolling = value;
        // Stopping puts the text back at its unscrolled position; scrollingBack is left as it is.
        if (!value) {
            this.scrollOffset = 0;
        }
    }

    public final void setScrollSpeed(int value) {
        this.scrollSpeed = value;
    }
}
