/*
 * Shows wrapped multi-line text in a scrollable box. wrapText splits the text to the inner width
 * and derives how many lines fit, the page count and the highest top line; setBounds and setFont
 * rerun it, and it returns scrolling to the top. The scroll and page methods move topLine and keep
 * any attached scroll bar in step in pixels. tick draws the background, the corner icon and the
 * visible lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextListBox extends LayoutContainer implements Tickable {
    public String text;
    private String[] lines = new String[0];
    public int textColor;
    public boolean outlined;
    public int visibleLines;
    public int lineCount;
    public int maxTopLine;
    public int topLine;
    public int pageIndex;
    public int pageCount;
    public int[] background;
    public Sprite icon;
    public int iconFrame;
    public int lineSpacing;

    public TextListBox(ScriptSession owner, int dataHandle, int[] data, String name) {
        super(owner, dataHandle, data, name);
        // Slot 16 holds the line height, taken from the font in use at construction.
        this.data[16] = super.font.getHeight();
    }

    /**
     * The copy gets its own lines and background arrays, while text and icon refer to the same
     * objects.
     */
    public final GameObject duplicate(ScriptSession host) {
        TextListBox copy = new TextListBox(host, 0, this.copyData(), this.name);
        this.copyTo(copy);
        copy.text = this.text;
        copy.textColor = this.textColor;
        copy.outlined = this.outlined;
        copy.visibleLines = this.visibleLines;
        copy.lineCount = this.lineCount;
        copy.maxTopLine = this.maxTopLine;
        copy.topLine = this.topLine;
        copy.pageIndex = this.pageIndex;
        copy.pageCount = this.pageCount;
        copy.lineSpacing = this.lineSpacing;
        copy.icon = this.icon;
        copy.iconFrame = this.iconFrame;
        if (this.lines != null) {
            copy.lines = new String[this.lines.length];
            System.arraycopy(this.lines, 0, copy.lines, 0, copy.lines.length);
        }
        if (this.background != null) {
            copy.background = new int[this.background.length];
            System.arraycopy(this.background, 0, copy.background, 0, copy.background.length);
        }
        return copy;
    }

    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        this.wrapText();
    }

    public final void setFont(Font value) {
        super.setFont(value);
        this.wrapText();
    }

    public void wrapText() {
        this.topLine = 0;
        this.pageIndex = 0;
        this.lines = GameUtil.toMarkupLines(this.text, this.data[5] - this.data[9] - this.data[11], this.font);
        this.lineCount = this.lines.length;
        // Spacing is counted only between lines: an inner height of 100, a font height of 12 and a
        // spacing of 2 give (100 + 2) / 14 = 7 lines.
        this.visibleLines = (this.data[6] - this.data[10] - this.data[12] + this.lineSpacing) / (this.font.getHeight() + this.lineSpacing);
        if (this.visibleLines > 0) {
            // Pages round up: 20 lines at 7 per page give (20 + 6) / 7 = 3.
            this.pageCount = (this.lineCount + this.visibleLines - 1) / this.visibleLines;
            super.hasOverflow = this.lineCount > this.visibleLines;
        } else {
            // When not even one line fits, one page is reported and hasOverflow is left as it was.
            this.pageCount = 1;
        }
        // Capping at lineCount keeps maxTopLine at 0 when all the lines fit.
        if (this.visibleLines > this.lineCount) {
            this.visibleLines = this.lineCount;
        }
        this.maxTopLine = this.lineCount - this.visibleLines;
        if (super.scrollBar != null) {
            super.scrollBar.reset();
            // The range is measured in font height alone, without lineSpacing, matching the
            // positions that the scroll methods set.
            super.scrollBar.range = this.maxTopLine * this.font.getHeight();
        }
    }

    public final void scrollToNextItem() {
        ++this.topLine;
        if (this.topLine > this.maxTopLine) {
            this.topLine = this.maxTopLine;
        }
        if (super.scrollBar != null) {
            super.scrollBar.position = this.topLine * this.font.getHeight();
        }
    }

    public final void scrollToPreviousItem() {
        --this.topLine;
        if (this.topLine < 0) {
            this.topLine = 0;
        }
        if (super.scrollBar != null) {
            super.scrollBar.position = this.topLine * this.font.getHeight();
        }
    }

    public final void nextPage() {
        this.topLine += this.visibleLines;
        ++this.pageIndex;
        // Past the end, paging wraps to the first page: with 20 lines and 7 visible, topLine goes
        // 0, 7, 14 and then back to 0.
        if (this.topLine >= this.lineCount) {
            this.topLine = 0;
            this.pageIndex = 0;
        }
        if (super.scrollBar != null) {
            super.scrollBar.position = this.topLine * this.font.getHeight();
        }
    }

    public final void tick() {
        if (this.background != null) {
            GameUtil.drawNestedRects(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.background);
        }
        if (this.icon != null) {
            GameUtil.drawCornerSprites(RequestTask.graphics, this.data[31] + this.data[7], this.data[32] + this.data[8], this.data[5], this.data[6], this.icon, this.iconFrame);
        }
        // The last page can hold fewer lines than visibleLines, so the end is capped at lineCount.
        int endLine = this.topLine + this.visibleLines;
        if (endLine >= this.lineCount) {
            endLine = this.lineCount;
        }
        RequestTask.graphics.setColor(this.textColor);
        // One pixel below the top inset. Each line steps by font height plus spacing, drawn with
        // anchor TOP|LEFT.
        int y = this.data[32] + this.data[8] + this.data[10] + 1;
        RequestTask.graphics.setFont(this.font);
        for (int line = this.topLine; line < endLine; ++line) {
            GameUtil.drawRichText(RequestTask.graphics, this.lines[line], this.data[31] + this.data[7] + this.data[9], y + (line - this.topLine) * (this.font.getHeight() + this.lineSpacing), this.textColor, 0, this.outlined, Graphics.TOP | Graphics.LEFT, this.font);
        }
        // The shared default font is restored for whatever draws next.
        RequestTask.graphics.setFont(RequestTask.font);
    }
}
