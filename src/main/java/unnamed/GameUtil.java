/*
 * Static helpers for the game client: direction and rectangle arithmetic, text measuring and
 * drawing with outlines, a small rich-text markup engine, tiled sprite drawing, big-endian and UTF
 * byte decoding, record-store persistence, an in-memory GZIP inflater, and handlers that turn
 * server packets about units into world changes and script calls. Rich text goes through
 * layoutRichText, which produces positioned entries, then drawRichLines and drawRichSegment; these
 * draw, or only measure when the Graphics is null. The shared state is static: an alpha-strip
 * cache keyed by colour, a string-keyed global table that sprite markup reads, pendingPackets
 * keyed by packKey, and the inflater's bit cursor, which gunzip resets on each call. The only
 * instance state is a counter.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{

    /**
     * Seeds the counter table with key 0 mapped to 0, so the first nextCounter call returns 1.
     */
    public GameUtil()
    {
        counters = new Hashtable();
        counterKey = new Integer(0);
        counters.put(counterKey, counterKey);
    }

    public int nextCounter()
    {
        synchronized(counters)
        {
            // The table's monitor serialises the read-increment-write, so concurrent callers get
            // distinct values 1, 2, 3 and so on.
            int next = ((Integer)counters.get(counterKey)).intValue() + 1;
            counters.put(counterKey, new Integer(next));
            return next;
        }
    }

    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * The first argument fills the upper 32 bits and the second the lower, e.g. packKey(3, 7) is 3
     * * 2^32 + 7. removePacketsOf recovers the first argument by shifting right 32, and
     * sendUnitInfoRequest builds its lookup keys the same way.
     */
    public static Long packKey(int high, int low)
    {
        return new Long((long)high << 32 | (long)low);
    }

    // The x (axis 0) or y (axis 1) part of amount steps in direction dir (0 down, 1 right, 2 left, 3 up).
    public static int stepForward(byte axis, int dir, int amount)
    {
        // forwardSteps holds an (x, y) pair per direction, indexed dir * 2 + axis. For example,
        // dir 1 with axis 0 reads forwardSteps[2] = 1, so amount 5 gives 5; dir 3 with axis 1
        // reads forwardSteps[7] = -1 and gives -5.
        return amount * forwardSteps[dir * 2 + axis];
    }

    public static int stepBackward(byte axis, int dir, int amount)
    {
        // backwardSteps is forwardSteps negated, so the result is always the opposite of
        // stepForward. For example, dir 0 with axis 1 gives -amount.
        return amount * backwardSteps[dir * 2 + axis];
    }

    // A shake along the direction's axis: one way on even ticks, back on odd ones.
    public static int shakeOffset(byte axis, int dir, int tick)
    {
        // Four entries per direction, as two (x, y) pairs, picked by the tick's lowest bit. For
        // dir 1: tick 0 reads index 4 and 5, giving x +1 and y 0; tick 1 reads index 6 and 7,
        // giving x -1 and y 0.
        return shakeOffsets[dir * 4 + ((tick & 1) << 1) + axis];
    }

    /**
     * out must have room for two values. out[0] gets a direction in the numbering the step tables
     * use (0 down, 1 right, 2 left, 3 up), and out[1] a second value picked by the sign of the
     * minor axis. A zero delta leaves both defaults in place.
     */
    public static void directionFromDelta(int defaultDirection, int defaultAnimState, int fromX, int fromY, int toX, int toY, int out[])
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        out[0] = defaultDirection;
        out[1] = defaultAnimState;
        if(dx == 0 && dy == 0)
            return;
        // Ties go to the horizontal case. For example, moving from (0,0) to (5,-3) gives |5| - |3|
        // >= 0 and dx >= 0, so out[0] = 1, and dy < 0 gives out[1] = 0.
        if(Math.abs(dx) - Math.abs(dy) >= 0)
        {
            if(dx >= 0)
            {
                out[0] = 1;
                out[1] = dy < 0 ? 0 : 2;
            } else
            {
                out[0] = 2;
                out[1] = dy < 0 ? 1 : 3;
            }
        } else
        if(dy >= 0)
        {
            out[0] = 0;
            out[1] = dx < 0 ? 3 : 2;
        } else
        {
            out[0] = 3;
            out[1] = dx < 0 ? 1 : 0;
        }
    }

    /**
     * Returns a value in [low, low + bound); for example, low 10 with bound 5 yields 10 to 14. A
     * non-positive bound returns 0, not low. The shared Random is seeded with the clock when the
     * class loads.
     */
    public static int randomInt(int low, int bound)
    {
        if(bound <= 0)
        {
            return 0;
        } else
        {
            return low + Math.abs(random.nextInt()) % bound;
        }
    }

    /**
     * Rectangles are {x, y, width, height}, and width 0 marks an empty one, so an empty other
     * changes nothing and an empty rect simply takes a copy of other. For example, {0,0,10,10}
     * merged with {5,5,10,10} gives {0,0,15,15}.
     */
    public static void unionRect(int rect[], int other[])
    {
        if(other[2] == 0)
            return;
        if(rect[2] == 0)
        {
            rect[0] = other[0];
            rect[1] = other[1];
            rect[2] = other[2];
            rect[3] = other[3];
        } else
        {
            // The old origin is kept because the right and bottom edges below must be computed
            // from it after rect[0] and rect[1] have been overwritten with the new minimum.
            int x = rect[0];
            int y = rect[1];
            rect[0] = x < other[0] ? x : other[0];
            rect[1] = y < other[1] ? y : other[1];
            rect[2] = (x + rect[2] <= other[0] + other[2] ? other[0] + other[2] : x + rect[2]) - rect[0];
            rect[3] = (y + rect[3] <= other[1] + other[3] ? other[1] + other[3] : y + rect[3]) - rect[1];
        }
    }

    /**
     * Empty fields are kept and the separators are dropped, e.g. "a,,b" gives {"a","","b"} and
     * "a," gives {"a",""}. An input with no separator returns a one-element array holding the
     * whole string.
     */
    public static String[] split(String s, char separator)
    {
        int start = 0;
        Vector parts = new Vector();
        int end;
        do
        {
            if((end = s.indexOf(separator, start)) == -1)
            {
                parts.addElement(s.substring(start));
                String result[] = new String[parts.size()];
                parts.copyInto(result);
                return result;
            }
            parts.addElement(s.substring(start, end));
            start = end + 1;
        } while(true);
    }

    public static String[] splitLines(String s)
    {
        return split(s, '\n');
    }

    /**
     * A null array gives 0. With rich set, each line is measured by laying it out as markup and
     * running drawRichText with a null Graphics, which returns the end x from 0, that is, the
     * width.
     */
    public static int maxStringWidth(String lines[], boolean rich)
    {
        int max = 0;
        if(lines != null)
        {
            int width = 0;
            for(int n = 0; n < lines.length; n++)
            {
                if((width = rich ? drawRichText(null, lines[n], 0, 0, 0, 0, true, 0) : RequestTask.font.stringWidth(lines[n])) > max)
                    max = width;
            }

        }
        return max;
    }

    // Semi-transparent fill drawn with a cached one-pixel-high ARGB strip per colour.
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int width, 
            int height)
    {
        int alpha;
        // Alpha 0 draws nothing. Full opacity goes straight to fillRect with the RGB part. Only
        // partial alpha needs the strip image, because fillRect ignores alpha.
        if((alpha = argb & 0xff00_0000) == 0)
            return;
        if(alpha == 0xff00_0000)
        {
            g.setColor(argb & 0xff_ffff);
            g.fillRect(x, y, width, height);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The cache is keyed by the full ARGB value, so the same RGB at different alphas gets
        // separate strips. Nothing in this class removes entries. Each row drawn covers at most
        // GameConfig.stripWidth pixels from x.
        if((stripImage = (Image)imageCache.get(new Integer(argb))) == null)
        {
            int pixels[] = new int[GameConfig.stripWidth];
            for(int n = 0; n < GameConfig.stripWidth; n++)
                pixels[n] = argb;

            stripImage = Image.createRGBImage(pixels, GameConfig.stripWidth, 1, true);
            imageCache.put(new Integer(argb), stripImage);
        }
        // Intersecting the clip with the target rectangle trims the wide strip to width, while
        // still respecting any clip the caller had.
        g.clipRect(x, y, width, height);
        for(int row = 0; row < height; row++)
            g.drawImage(stripImage, x, y + row, Graphics.TOP | Graphics.LEFT);

        // Restores the caller's clip saved above, so the narrowing does not leak into later
        // drawing.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Null or empty text draws nothing. GameConfig.outlineStyle picks the ring: 0 draws all eight
     * neighbours, 1 the four orthogonal ones, 2 a single shadow at +1,+1, and any other value
     * draws no outline. The main text is always drawn last so it sits on top.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor)
    {
        if(s == null || s.length() == 0)
            return;
        // A negative outline colour means no outline; 0 (black) still outlines, as drawAlignedText
        // relies on.
        if(outlineColor < 0)
        {
            g.setColor(color);
            drawText(g, s, x, y, anchor);
            return;
        }
        switch(GameConfig.outlineStyle)
        {
        case 0:
            g.setColor(outlineColor);
            drawText(g, s, x + 1, y - 1, anchor);
            drawText(g, s, x - 1, y + 1, anchor);
            drawText(g, s, x - 1, y - 1, anchor);
            drawText(g, s, x + 1, y + 1, anchor);
            drawText(g, s, x, y - 1, anchor);
            drawText(g, s, x, y + 1, anchor);
            drawText(g, s, x - 1, y, anchor);
            drawText(g, s, x + 1, y, anchor);
            break;

        case 1:
            g.setColor(outlineColor);
            drawText(g, s, x, y - 1, anchor);
            drawText(g, s, x, y + 1, anchor);
            drawText(g, s, x - 1, y, anchor);
            drawText(g, s, x + 1, y, anchor);
            break;

        case 2:
            g.setColor(outlineColor);
            drawText(g, s, x + 1, y + 1, anchor);
            break;
        }
        g.setColor(color);
        drawText(g, s, x, y, anchor);
    }

    /**
     * The outline ring is centred on (x+1, y+1), inside the 3x3 box from (x, y) to (x+2, y+2), and
     * styles 0 and 1 draw the text at (x+1, y+1). Unlike drawOutlinedString, there is no null or
     * empty check, and the unoutlined path draws at x, y unshifted.
     */
    public static void drawThickOutlinedString(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor)
    {
        if(outlineColor < 0)
        {
            g.setColor(color);
            drawText(g, s, x, y, anchor);
            return;
        }
        switch(GameConfig.outlineStyle)
        {
        case 0:
            g.setColor(outlineColor);
            drawText(g, s, x + 2, y, anchor);
            drawText(g, s, x, y + 2, anchor);
            drawText(g, s, x, y, anchor);
            drawText(g, s, x + 2, y + 2, anchor);
            drawText(g, s, x + 1, y, anchor);
            drawText(g, s, x + 1, y + 2, anchor);
            drawText(g, s, x, y + 1, anchor);
            drawText(g, s, x + 2, y + 1, anchor);
            break;

        case 1:
            g.setColor(outlineColor);
            drawText(g, s, x + 1, y, anchor);
            drawText(g, s, x + 1, y + 2, anchor);
            drawText(g, s, x, y + 1, anchor);
            drawText(g, s, x + 2, y + 1, anchor);
            break;

        case 2:
            g.setColor(outlineColor);
            drawText(g, s, x + 1, y + 1, anchor);
            g.setColor(color);
            drawText(g, s, x, y, anchor);
            // Style 2 puts the text at x, y with its shadow at +1,+1, so it returns here rather
            // than reaching the code below, which would draw the text a second time at the shadow
            // position.
            return;
        }
        // Reached for styles 0 and 1 and for any unknown style; the last of these gets no ring and
        // only this shifted text.
        g.setColor(color);
        drawText(g, s, x + 1, y + 1, anchor);
    }

    /**
     * Adds the pixels the outline style occupies beyond the glyphs: 2 for the full and orthogonal
     * rings (one per side) and 1 for the shadow. For example, a string 30 wide under style 0
     * measures 32.
     */
    public static int measureText(String s, Font font)
    {
        int width = font.stringWidth(s);
        switch(GameConfig.outlineStyle)
        {
        case 0:
        case 1:
            width += 2;
            break;

        case 2:
            width++;
            break;
        }
        return width;
    }

    /**
     * Same padding rule as measureText, applied vertically: a 12-pixel font under style 2 measures
     * 13.
     */
    public static int measureHeight(Font font)
    {
        int height = font.getHeight();
        switch(GameConfig.outlineStyle)
        {
        case 0:
        case 1:
            height += 2;
            break;

        case 2:
            height++;
            break;
        }
        return height;
    }

    /**
     * Every outline pass and plain draw goes through here, so changing how text is drawn only
     * needs this one place.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    // Draws digits and + - / ( ) with sprite frames starting at baseFrame; returns the drawn width.
    public static int drawSpriteText(Graphics g, Sprite sprite, int baseFrame, String s, int x, int y, int spacing, int anchor)
    {
        // A null sprite draws and measures nothing. A null Graphics only measures.
        if(sprite == null)
            return 0;
        // Only baseFrame's size is used for the anchor maths, so glyph frames are expected to
        // share its width and height.
        int frameWidth = sprite.getFrameWidth(baseFrame);
        int frameHeight = sprite.getFrameHeight(baseFrame);
        int length = s.length();
        int total = length * frameWidth;
        // The anchor shift uses length * frameWidth and leaves out spacing. For example, "12" with
        // 8-pixel frames and HCENTER moves x left by 8.
        if((anchor & Graphics.HCENTER) > 0)
            x -= total / 2;
        else
        if((anchor & Graphics.RIGHT) > 0)
            x -= total;
        if((anchor & Graphics.VCENTER) > 0)
            y -= frameHeight / 2;
        else
        if((anchor & Graphics.BOTTOM) > 0)
            y -= frameHeight;
        total = 0;
        for(int n = 0; n < length; n++)
        {
            char c = s.charAt(n);
            int glyph = -1;
            // Digits map to glyphs 0-9, and + - / ( ) map to 10-14. Any other character leaves
            // glyph at -1, so frame baseFrame - 1 is drawn for it.
            if(c >= '0' && c <= '9')
                glyph = c - 48;
            else
            if(c == '+')
                glyph = 10;
            else
            if(c == '-')
                glyph = 11;
            else
            if(c == '/')
                glyph = 12;
            else
            if(c == '(')
                glyph = 13;
            else
            if(c == ')')
                glyph = 14;
            // With no Graphics nothing is drawn, but the advance is still counted. layoutRichText
            // relies on this to measure <i> digits.
            if(g != null)
                sprite.draw(g, baseFrame + glyph, x, y);
            x += frameWidth + spacing;
            total += frameWidth + spacing;
        }

        // The total includes spacing after every glyph, the last included, and ignores the anchor
        // shift. For example, "12" with width 8 and spacing 1 returns 18.
        return total;
    }

    /**
     * Lifts y by percent of height, then draws centred above that point. For example, height 40 at
     * 50 percent moves y up by 20.
     */
    public static void drawAlignedText(Graphics g, int x, int y, String s, int color, int height, int percent, boolean outlined)
    {
        y -= height * percent / 100;
        if(outlined)
        {
            drawOutlinedString(g, s, x, y, color, 0, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        {
            g.setColor(color);
            g.drawString(s, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Frames start at iconBase + style * iconStride. The row is centred using the base frame's
     * width times the digit count, but each step advances by the drawn frame's own width. The
     * values fit toDigitArray, whose 10 and 11 select the sign glyphs.
     */
    public static void drawIconRow(Graphics g, int x, int y, int digits[], int style, int height, int percent)
    {
        int base = GameConfig.iconBase + style * GameConfig.iconStride;
        x -= digits.length * GameConfig.spriteFont.getFrameWidth(base) / 2;
        y -= height * percent / 100;
        for(int n = 0; n < digits.length; n++)
        {
            int frame = digits[n] + base;
            GameConfig.spriteFont.draw(g, frame, x, y);
            x += GameConfig.spriteFont.getFrameWidth(frame);
        }

    }

    /**
     * Produces glyph indexes, not plain digits: a leading 10 for zero or positive numbers and 11
     * for negative ones, then the decimal digits. For example, 42 gives {10,4,2} and -305 gives
     * {11,3,0,5}. This matches drawSpriteText's '+' = 10 and '-' = 11.
     */
    public static int[] toDigitArray(int value)
    {
        Vector vector = new Vector();
        if(value < 0)
        {
            vector.addElement(new Integer(11));
            value = -value;
        } else
        {
            vector.addElement(new Integer(10));
        }
        String s = "" + value;
        for(int n = 0; n < s.length(); n++)
            vector.addElement(new Integer(s.charAt(n) - 48));

        int digits[] = new int[vector.size()];
        for(int n = 0; n < digits.length; n++)
            digits[n] = ((Integer)vector.elementAt(n)).intValue();

        return digits;
    }

    /**
     * Gap along one side between the first rectangle and the other. Side 0 measures to the other's
     * bottom edge above it, 1 to its right edge on the left, 2 to its left edge on the right, and
     * 3 to its top edge below. For example, side 1 with x = 50 and the other spanning 10..40 gives
     * 10.
     */
    public static int distanceToEdge(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight, int side)
    {
        int distance = 0;
        switch(side)
        {
        case 0:
            distance = y - (otherY + otherHeight);
            break;

        case 1:
            distance = x - (otherX + otherWidth);
            break;

        case 2:
            distance = otherX - (x + width);
            break;

        case 3:
            distance = otherY - (y + height);
            break;
        }
        // Overlap gives a negative gap, which is reported as 0; an unrecognised side also yields
        // 0.
        if(distance < 0)
            distance = 0;
        return distance;
    }

    public static boolean rectsIntersect(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight)
    {
        // The comparisons are strict, so rectangles that only share an edge do not count. For
        // example, (0,0,10,10) and (10,0,5,5) fail on 0 + 10 > 10.
        return x + width > otherX && x < otherX + otherWidth && y + height > otherY && y < otherY + otherHeight;
    }

    public static void intersectRect(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight, int out[])
    {
        int left = x;
        int top = y;
        // The edges are summed in long so that large widths cannot wrap when added to x or y.
        long right = (long)left + (long)width;
        long bottom = (long)top + (long)height;
        long otherRight = (long)otherX + (long)otherWidth;
        long otherBottom = (long)otherY + (long)otherHeight;
        if(left < otherX)
            left = otherX;
        if(top < otherY)
            top = otherY;
        if(right > otherRight)
            right = otherRight;
        if(bottom > otherBottom)
            bottom = otherBottom;
        long resultWidth = right - left;
        long resultHeight = bottom - top;
        // A negative width or height means there is no overlap. For example, (0,0,5,5) and
        // (10,0,5,5) give left 10 and right 5, so width -5. Clamping to Integer.MIN_VALUE keeps
        // the cast to int from wrapping; (0,0,10,10) and (5,5,10,10) give {5,5,5,5}.
        if(resultWidth < Integer.MIN_VALUE)
            resultWidth = Integer.MIN_VALUE;
        if(resultHeight < Integer.MIN_VALUE)
            resultHeight = Integer.MIN_VALUE;
        out[0] = left;
        out[1] = top;
        out[2] = (int)resultWidth;
        out[3] = (int)resultHeight;
    }

    public static boolean rectContains(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight)
    {
        // True when the second rectangle lies wholly inside the first; equal edges count as
        // inside.
        return x <= otherX && x + width >= otherX + otherWidth && y <= otherY && y + height >= otherY + otherHeight;
    }

    public static boolean pointInRect(int x, int y, int width, int height, int px, int py)
    {
        // Both edges are inclusive, so (0,0,10,10) contains (10,10) as well as (0,0).
        return x <= px && x + width >= px && y <= py && y + height >= py;
    }

    /**
     * Euclidean distance rounded down through isqrt. For example, (0,0) to (3,4) gives 5, and
     * (0,0) to (1,1) gives isqrt(2) = 1.
     */
    public static int distance(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int)isqrt(dx * dx + dy * dy);
    }

    /**
     * Floor square root, worked out bit by bit. Each step tries to set one more bit of the root,
     * subtracting the matching square part from value when it fits. A negative input never passes
     * the comparison, so it yields 0.
     */
    public static long isqrt(long value)
    {
        long root = 0L;
        // bit starts at 2^62, the largest power of four in a positive long, and moves down two
        // bits per step. For example, value 16 sets root 16 at bit 16, then halves it to 8 and 4,
        // so the result is 4.
        for(long bit = 0x4000_0000_0000_0000L; bit > 0L; bit >>= 2)
            if(value >= root + bit)
            {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else
            {
                root >>= 1;
            }

        return root;
    }

    // Sine scaled by 10000, looked up from sinTable.
    public static int sinDegrees(int degrees)
    {
        // Negative angles are raised by whole turns until non-negative. For example, -30 gains (0
        // + 1) * 360 and becomes 330.
        if(degrees < 0)
            degrees += (-degrees / 360 + 1) * 360;
        int angle = degrees % 360;
        int result = 0;
        // The table covers 0-90 degrees, and each quadrant reflects into it. For example, 150
        // reads sinTable[30] = 5000, and 330 reads -sinTable[30] = -5000. Results range from
        // -10000 to 10000.
        if(angle >= 0 && angle <= 90)
            result = sinTable[angle];
        else
        if(angle > 90 && angle <= 180)
            result = sinTable[180 - angle];
        else
        if(angle > 180 && angle <= 270)
            result = -sinTable[angle - 180];
        else
        if(angle > 270 && angle < 360)
            result = -sinTable[360 - angle];
        return result;
    }

    public static int cosDegrees(int degrees)
    {
        // Uses cos(a) = sin(90 - a); for example, 0 degrees gives sinDegrees(90) = 10000, and
        // negative arguments are handled by sinDegrees.
        return sinDegrees(90 - degrees);
    }

    /**
     * Euclid's algorithm. A zero argument returns the other one.
     */
    public static int gcd(int first, int second)
    {
        if(first == 0)
            return second;
        if(second == 0)
            return first;
        // The swap puts the larger value first. For example, gcd(12, 18) becomes 18 and 12, then
        // 12 and 6, then 6 and 0, returning 6.
        if(first < second)
        {
            int swap = first;
            first = second;
            second = swap;
        }
        for(int rest = 0; second != 0; second = rest)
        {
            rest = first % second;
            first = second;
        }

        return first;
    }

    public static byte[] readResourceBytes(String name)
    {
        byte data[] = null;
        InputStream stream = null;
        try
        {
            // Loads the resource from the jar root through the MIDlet's class, with
            // RequestTask.readAll doing the reading. Any exception returns null, and the finally
            // block still closes the stream.
            data = RequestTask.readAll(stream = SanguoMIDlet.instance.getClass().getResourceAsStream("/" + name));
        }
        catch(Exception e)
        {
            return data;
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch(Exception e) { }

            }
        }
        return data;
    }

    /**
     * colors needs at least one entry. The first fills the box, and each later colour outlines a
     * rectangle one pixel further in.
     */
    public static void drawNestedRects(Graphics g, int x, int y, int width, int height, int colors[])
    {
        int count = colors.length;
        g.setColor(colors[0]);
        g.fillRect(x, y, width - 1, height - 1);
        // Starting one pixel outside with width + 1 means the first loop pass lands on (x, y) with
        // width - 1, so the first outline covers the same pixels as the fill. For example, x = 0
        // and width = 10 fill columns 0-8, and the first outline spans 0-8 as well.
        int rectX = x - 1;
        int rectY = y - 1;
        int rectWidth = width + 1;
        int rectHeight = height + 1;
        for(int n = 1; n < count; n++)
        {
            rectX++;
            rectY++;
            rectWidth -= 2;
            rectHeight -= 2;
            g.setColor(colors[n]);
            g.drawRect(rectX, rectY, rectWidth, rectHeight);
        }

    }

    /**
     * Draws one frame at each corner, inset by the frame's size so it stays inside the rectangle,
     * using transforms 0, 2, 1 and 3 for top-left, top-right, bottom-left and bottom-right.
     */
    public static void drawCornerSprites(Graphics g, int x, int y, int width, int height, Sprite sprite, int frame)
    {
        int frameWidth = sprite.getFrameWidth(frame);
        int frameHeight = sprite.getFrameHeight(frame);
        sprite.drawTransformed(g, frame, x, y, 0);
        sprite.drawTransformed(g, frame, x + width - frameWidth, y, 2);
        sprite.drawTransformed(g, frame, x, y + height - frameHeight, 1);
        sprite.drawTransformed(g, frame, x + width - frameWidth, y + height - frameHeight, 3);
    }

    /**
     * Frame 14 supplies the corners and frame 13 the tail, whose height is taken from frame 13's
     * width. The box sits above (x, y), leaving room for the tail below it. Width is the two
     * corners plus the widest rich line plus 2; height is one font height per line, but never less
     * than two corners.
     */
    public static void drawTextBox(Graphics g, int x, int y, String lines[], Sprite sprite)
    {
        if(lines == null)
            return;
        int cornerWidth = sprite.getFrameWidth(14);
        int cornerHeight = sprite.getFrameHeight(14);
        int tailHeight = sprite.getFrameWidth(13);
        int count = lines.length;
        int textWidth = 0;
        for(int n = 0; n < count; n++)
        {
            int width = drawRichText(null, lines[n], 0, 0, 0, 0, true, 0);
            if(textWidth < width)
                textWidth = width;
        }

        // For example, with 6-pixel corners and a widest line of 50, textWidth becomes 52,
        // boxWidth 64, and left = x - 6 - 32 = x - 38.
        textWidth += 2;
        int boxWidth = cornerWidth * 2 + textWidth;
        int boxHeight = RequestTask.font.getHeight() * count;
        if(boxHeight < cornerHeight * 2)
            boxHeight = cornerHeight * 2;
        int left = x - cornerWidth - (boxWidth >> 1);
        int top = y - tailHeight - boxHeight;
        int right = left + boxWidth;
        // Three translucent fills cover the middle band and the top and bottom strips between the
        // corners, so the corner sprites drawn later do not sit over a fill.
        fillAlphaRect(g, -1426391067, left, top + cornerHeight, boxWidth, boxHeight - cornerHeight * 2);
        fillAlphaRect(g, -1426391067, left + cornerWidth, top, boxWidth - cornerWidth * 2, cornerHeight);
        fillAlphaRect(g, -1426391067, left + cornerWidth, (top + boxHeight) - cornerHeight, boxWidth - cornerWidth * 2, cornerHeight);
        g.setColor(5179648);
        g.drawLine(left + cornerWidth, top, (left + boxWidth) - cornerWidth, top);
        g.drawLine(left + cornerWidth, top + boxHeight, (left + boxWidth) - cornerWidth, top + boxHeight);
        g.drawLine(left, top + cornerHeight, left, (top + boxHeight) - cornerHeight);
        g.drawLine(right, top + cornerHeight, right, (top + boxHeight) - cornerHeight);
        // Tail first, then corners, then the text. The text is drawn last in black over
        // everything, and lines containing "{x}" get the outlined path.
        sprite.drawTransformedAnchored(g, 13, x, y - tailHeight, 3, Graphics.TOP | Graphics.RIGHT);
        drawCornerSprites(g, left, top, boxWidth, boxHeight, sprite, 14);
        g.setColor(0);
        for(int n = 0; n < count; n++)
            if(lines[n] != null)
                drawRichText(g, lines[n], left + cornerWidth, top + RequestTask.font.getHeight() * n, 0, 0, lines[n].indexOf("{x}") != -1, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Repeats the frame rightwards from x and rounds the count up: width 50 with 16-pixel tiles
     * draws 4 tiles, and the clip trims the last one at 50.
     */
    public static void drawTiledHorizontal(Graphics g, int x, int y, int width, Sprite sprite, int frame, int transform)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int tileWidth = sprite.getFrameWidth(frame);
        int tileHeight = sprite.getFrameHeight(frame);
        // Transforms 4 to 7 are treated as swapping the tile's width and height, so the step and
        // clip use the size after the transform.
        if(transform == 4 || transform == 7 || transform == 6 || transform == 5)
        {
            int swap = tileHeight;
            tileHeight = tileWidth;
            tileWidth = swap;
        }
        int count = width / tileWidth;
        if(width % tileWidth > 0)
            count++;
        // The clip is one tile high, and the saved clip is put back at the end so the caller's
        // clipping is unchanged.
        g.clipRect(x, y, width, tileHeight);
        for(int n = 0; n < count; n++)
        {
            sprite.drawTransformed(g, frame, x, y, transform);
            x += tileWidth;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Vertical counterpart of drawTiledHorizontal: it steps down by the transformed tile height,
     * rounds the count up, and clips to one tile wide.
     */
    public static void drawTiledVertical(Graphics g, int x, int y, int height, Sprite sprite, int frame, int transform)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int tileWidth = sprite.getFrameWidth(frame);
        int tileHeight = sprite.getFrameHeight(frame);
        if(transform == 4 || transform == 7 || transform == 6 || transform == 5)
        {
            int swap = tileHeight;
            tileHeight = tileWidth;
            tileWidth = swap;
        }
        int count = height / tileHeight;
        if(height % tileHeight > 0)
            count++;
        g.clipRect(x, y, tileWidth, height);
        for(int n = 0; n < count; n++)
        {
            sprite.drawTransformed(g, frame, x, y, transform);
            y += tileHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the rectangle row by row with rounded-up tile counts and clips the overhang. Unlike
     * the one-axis versions, it uses the frame's untransformed size whatever the transform.
     */
    public static void drawTiledGrid(Graphics g, int x, int y, int width, int height, Sprite sprite, int frame, int transform)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int tileWidth = sprite.getFrameWidth(frame);
        int tileHeight = sprite.getFrameHeight(frame);
        int columns = width / tileWidth;
        if(width % tileWidth > 0)
            columns++;
        int rows = height / tileHeight;
        if(height % tileHeight > 0)
            rows++;
        g.clipRect(x, y, width, height);
        int tileY = y;
        for(int row = 0; row < rows; row++)
        {
            int tileX = x;
            for(int column = 0; column < columns; column++)
            {
                sprite.drawTransformed(g, frame, tileX, tileY, transform);
                tileX += tileWidth;
            }

            tileY += tileHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A filled box with four outlines shrinking by one pixel per side, in frameColors order: index
     * 0 is the fill and indexes 1-4 run from the outermost ring inward.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(frameColors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(frameColors[1]);
        g.drawRect(x, y, width, height);
        g.setColor(frameColors[2]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(frameColors[3]);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(frameColors[4]);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Always black, whatever colour was set before.
     */
    public static void fillRect(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    public static int drawRichText(Graphics g, String s, int x, int y, int color, int outlineColor, boolean outlined, int anchor)
    {
        // A maxWidth of 100000 means layout wraps only at newlines. drawRichLines then places
        // every entry one after another from x, ignoring line numbers, and the returned end x
        // doubles as the width when g is null.
        Vector vector = layoutRichText(s, 100000, RequestTask.font, true);
        return drawRichLines(g, vector, x, y, color, outlineColor, outlined, anchor);
    }

    public static int drawRichText(Graphics g, String s, int x, int y, int color, int outlineColor, boolean outlined, int anchor, Font font)
    {
        Vector vector = layoutRichText(s, 100000, font, true);
        return drawRichLines(g, vector, x, y, color, outlineColor, outlined, anchor);
    }

    public static int drawRichLines(Graphics g, Vector vector, int x, int y, int color, int outlineColor, boolean outlined, int anchor)
    {
        return drawRichLines(g, vector, x, y, color, outlineColor, outlined, anchor, RequestTask.font);
    }

    /**
     * Expects entries laid out with resolveSprites true, since sprite slots are cast to Sprite.
     * Each entry's line and x slots are ignored: segments follow each other from x, and the final
     * x is returned.
     */
    public static int drawRichLines(Graphics g, Vector vector, int x, int y, int color, int outlineColor, boolean outlined, int anchor, Font font)
    {
        int count = vector.size();
        for(int n = 0; n < count; n++)
        {
            Object entry[] = (Object[])vector.elementAt(n);
            int segmentColor = color;
            // A null colour slot keeps the caller's colour; an Integer overrides it, and -1 marks
            // a sprite entry instead of text.
            if(entry[1] != null)
            {
                int entryColor;
                // Sprite entries draw the base sprite (slot 2, frame slot 4) centred on the font's
                // middle line. An eight-slot entry also draws the overlay (slot 5, frame slot 7)
                // shifted by slot 6. Only the base width is added to x.
                if((entryColor = ((Integer)entry[1]).intValue()) == -1)
                {
                    if(g != null)
                    {
                        ((Sprite)entry[2]).drawTransformedAnchored(g, ((Integer)entry[4]).intValue(), x, y + font.getHeight() / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                        if(entry.length > 6)
                            ((Sprite)entry[5]).drawTransformedAnchored(g, ((Integer)entry[7]).intValue(), x + ((Integer)entry[6]).intValue(), y + font.getHeight() / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                    }
                    x += ((Sprite)entry[2]).getFrameWidth(((Integer)entry[4]).intValue());
                    continue;
                }
                segmentColor = entryColor;
            }
            String s = (String)entry[2];
            boolean segmentOutlined;
            // Slot 5 carries layoutRichText's outline override: 1 turns the outline off, 2 forces
            // it on, and anything else keeps the caller's choice.
            if(entry[5] != null && ((Integer)entry[5]).intValue() == 1)
                segmentOutlined = false;
            else
            if(entry[5] != null && ((Integer)entry[5]).intValue() == 2)
                segmentOutlined = true;
            else
                segmentOutlined = outlined;
            x = drawRichSegment(g, s, x, y, anchor, segmentColor, outlineColor, segmentOutlined, font);
        }

        // The returned x lets callers chain further drawing or take the total width.
        return x;
    }

    /**
     * Returns the x after the segment. A segment containing <i>...</i> is drawn as sprite digits,
     * and only the text between the tags is drawn; any other text is drawn as a plain string.
     */
    private static int drawRichSegment(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor, boolean outlined, Font font)
    {
        int start = x;
        try
        {
            if(s == null || s.length() == 0)
                return start;
            // Both tags must be present; otherwise the whole string, markup characters included,
            // is treated as plain text.
            int open = s.indexOf("<i>");
            int close = s.indexOf("</i>");
            String digits = open != -1 && close != -1 ? s.substring(open + 3, close) : null;
            if(digits == null)
            {
                if(g != null)
                {
                    if(outlined)
                        drawOutlinedString(g, s, x, y, color, outlineColor, anchor);
                    else
                    {
                        g.setColor(color);
                        g.drawString(s, x, y, anchor);
                    }
                }
                return start + font.stringWidth(s);
            }
            // Digits are centred on half of RequestTask.maxHeight, and the extra 2 pixels match
            // the digitsWidth that layoutRichText reserved. Empty <i></i> contributes nothing.
            if(digits != null && digits.length() != 0)
                return start + (drawSpriteText(g, GameConfig.spriteFont, GameConfig.textBase, digits, start, y + RequestTask.maxHeight / 2, 0, Graphics.VCENTER | Graphics.LEFT) + 2);
            return start;
        }
        catch(Exception e)
        {
            // Any exception, such as a bad cast or a missing sprite font, makes the segment take
            // no width instead of aborting the line.
            return start;
        }
    }

    // Splits marked-up text into entries {line, color or -1 for a sprite, text or sprite, x, ...}.
    // Markup: {#key,frame[,key,frame]} sprites, <i>N</i> sprite digits, <cRRGGBB>...</c> colours, '|' separators.
    public static Vector layoutRichText(String s, int maxWidth, Font font, boolean resolveSprites)
    {
        // color, noOutline and forceOutline are the current style; line and lineX are where the
        // next entry goes; text and textWidth hold the plain run being built; separatorPending
        // records a '|' seen since the last flush. Each entry holds line, colour (null, an
        // Integer, or -1 for a sprite), content, x, the separator mark, and an outline override or
        // overlay sprite.
        Vector entries = new Vector();
        int length = s.length();
        Integer color = null;
        boolean noOutline = false;
        boolean forceOutline = false;
        int line = 0;
        int lineX = 0;
        String text = "";
        int textWidth = 0;
        Object entry[] = null;
        boolean separatorPending = false;
        for(int pos = 0; pos < length; pos++)
        {
            char c;
            int end;
            String parts[];
            // Sprite markup needs "{#", a closing '}', and at least two comma parts, key then
            // frame. Input that does not match falls through and the '{' is laid out as ordinary
            // text.
            if((c = s.charAt(pos)) == '{' && s.charAt(pos + 1) == '#' && (end = s.indexOf('}', pos + 2)) != -1 && (parts = split(s.substring(pos + 2, end), ',')).length >= 2)
            {
                // The run gathered so far is emitted first so it keeps its place before the
                // sprite, and its width advances lineX.
                if(textWidth > 0)
                {
                    entry = new Object[6];
                    entry[0] = new Integer(line);
                    entry[1] = color;
                    entry[2] = text;
                    entry[3] = new Integer(lineX);
                    if(separatorPending)
                        entry[4] = new Integer(1);
                    lineX += textWidth;
                    text = "";
                    entries.addElement(entry);
                }
                // Two parts make a six-slot entry; four parts make an eight-slot one, with overlay
                // key, offset and frame in slots 5-7.
                if(parts.length == 2)
                    entry = new Object[6];
                else
                if(parts.length == 4)
                    entry = new Object[8];
                entry[0] = new Integer(line);
                entry[1] = new Integer(-1);
                boolean failed = false;
                try
                {
                    entry[2] = parts[0];
                    entry[3] = new Integer(lineX);
                    entry[4] = new Integer(Integer.parseInt(parts[1]));
                    String spriteKey = (String)entry[2];
                    // The key is resolved through globalValues, filled by setGlobal. A missing key
                    // leaves slot 2 null, which skips the sprite path below.
                    entry[2] = globalValues.get(spriteKey);
                    // The overlay is used only when its frame is not negative. Its offset is half
                    // the width difference and never negative; for example, a base 20 wide with an
                    // overlay 12 wide gives 4.
                    if(parts.length == 4 && Integer.parseInt(parts[3]) >= 0)
                    {
                        entry[5] = parts[2];
                        entry[7] = new Integer(Integer.parseInt(parts[3]));
                        String overlayKey = (String)entry[5];
                        entry[5] = globalValues.get(overlayKey);
                        int baseWidth = ((Sprite)entry[2]).getFrameWidth(((Integer)entry[4]).intValue());
                        int overlayWidth = ((Sprite)entry[5]).getFrameWidth(((Integer)entry[7]).intValue());
                        if(baseWidth > overlayWidth)
                            entry[6] = new Integer((baseWidth - overlayWidth) / 2);
                        else
                            entry[6] = new Integer((overlayWidth - baseWidth) / 2);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    failed = true;
                }
                // A bad frame number or missing sprite skips this block, so the markup is laid out
                // as plain characters.
                if(!failed && entry[2] != null)
                {
                    int spriteWidth = ((Sprite)entry[2]).getFrameWidth(((Integer)entry[4]).intValue());
                    // A sprite that would pass maxWidth starts a new line at x 0, and it moves as
                    // a whole; it is never split.
                    if(lineX + spriteWidth > maxWidth)
                    {
                        lineX = 0;
                        line++;
                    }
                    // Without resolving, slot 2 holds the raw markup such as "{#key,3}", which
                    // toMarkupLines writes back out. The width was still measured from the real
                    // sprite.
                    if(!resolveSprites)
                        entry[2] = s.substring(pos, end + 1);
                    entry[0] = new Integer(line);
                    entry[3] = new Integer(lineX);
                    lineX += spriteWidth;
                    entries.addElement(entry);
                    // Leaves pos on '}', so the loop's increment moves past the markup.
                    pos = end;
                    textWidth = 0;
                    continue;
                }
            }
            if(c == '<')
            {
                // <i>N</i> is taken as digit markup only when the next '<' is its own closing tag
                // and N parses as an int. Otherwise the '<' stays ordinary text.
                if(s.charAt(pos + 1) == 'i')
                {
                    if(s.charAt(pos + 2) == '>')
                    {
                        int nextTag = s.indexOf('<', pos + 3);
                        int closeTag = s.indexOf("</i>", pos + 3);
                        if(nextTag != -1 && nextTag == closeTag)
                        {
                            String digits = "";
                            for(int k = 0; s.charAt(pos + 3 + k) != '<'; k++)
                                digits = digits + s.charAt(pos + 3 + k);

                            boolean notNumber = false;
                            try
                            {
                                Integer.parseInt(digits);
                            }
                            catch(Exception e)
                            {
                                notNumber = true;
                            }
                            if(!notNumber)
                            {
                                if(textWidth > 0)
                                {
                                    Object pending[] = new Object[6];
                                    pending[0] = new Integer(line);
                                    pending[1] = color;
                                    pending[2] = text;
                                    pending[3] = new Integer(lineX);
                                    if(separatorPending)
                                        pending[4] = new Integer(1);
                                    lineX += textWidth;
                                    text = "";
                                    entries.addElement(pending);
                                }
                                // Measured by drawSpriteText with a null Graphics, plus the same 2
                                // pixels drawRichSegment adds.
                                int digitsWidth = drawSpriteText(null, GameConfig.spriteFont, GameConfig.textBase, digits, 0, 0, 0, Graphics.TOP | Graphics.LEFT) + 2;
                                entry = new Object[6];
                                entry[1] = null;
                                // A null colour marks the entry as text, and the kept "<i>N</i>"
                                // markup is what drawRichSegment later recognises and draws as
                                // digits.
                                entry[2] = s.substring(pos, closeTag + 4);
                                if(lineX + digitsWidth > maxWidth)
                                {
                                    lineX = 0;
                                    line++;
                                }
                                entry[0] = new Integer(line);
                                entry[3] = new Integer(lineX);
                                lineX += digitsWidth;
                                entries.addElement(entry);
                                // Lands on the '>' of "</i>", and the loop increment steps past
                                // it.
                                pos = closeTag + 3;
                                textWidth = 0;
                                continue;
                            }
                        }
                    }
                } else
                {
                    // A colour tag looks like <cRRGGBB>. The hex digits are collected up to '>',
                    // and pos is left on that '>'.
                    if(s.charAt(pos + 1) == 'c')
                    {
                        pos += 2;
                        String hex = "";
                        for(; s.charAt(pos) != '>'; pos++)
                            hex = hex + s.charAt(pos);

                        if(textWidth > 0)
                        {
                            entry = new Object[6];
                            entry[0] = new Integer(line);
                            entry[1] = color;
                            entry[2] = text;
                            entry[3] = new Integer(lineX);
                            if(separatorPending)
                            {
                                entry[4] = new Integer(1);
                                separatorPending = false;
                            }
                            lineX += textWidth;
                            entries.addElement(entry);
                        }
                        // "{x}" right after the tag turns the outline off for this run and "{d}"
                        // forces it on. Any other text clears noOutline but leaves forceOutline as
                        // it was.
                        if("{x}".equals(s.substring(pos + 1, pos + 4)))
                        {
                            noOutline = true;
                            pos += 3;
                        } else
                        if("{d}".equals(s.substring(pos + 1, pos + 4)))
                        {
                            pos += 3;
                            forceOutline = true;
                        } else
                        {
                            noOutline = false;
                        }
                        // For example, "<cff0000>" makes the following text colour 0xff0000 until
                        // the next closing tag.
                        color = new Integer(Integer.parseInt(hex, 16));
                        text = "";
                        textWidth = 0;
                        continue;
                    }
                    // Any "</" counts as a closing tag. Moving on 3 assumes "</c>" and leaves pos
                    // on its '>'. The pending run is emitted with its colour and outline override,
                    // then the colour goes back to the caller's default.
                    if(s.charAt(pos + 1) == '/')
                    {
                        pos += 3;
                        if(textWidth > 0)
                        {
                            entry = new Object[6];
                            entry[0] = new Integer(line);
                            entry[1] = color;
                            entry[2] = text;
                            entry[3] = new Integer(lineX);
                            if(separatorPending)
                            {
                                entry[4] = new Integer(1);
                                separatorPending = false;
                            }
                            // Only closing a colour tag writes the outline override into slot 5;
                            // runs emitted elsewhere leave it null.
                            if(noOutline)
                                entry[5] = new Integer(1);
                            else
                            if(forceOutline)
                                entry[5] = new Integer(2);
                            lineX += textWidth;
                            text = "";
                            textWidth = 0;
                            entries.addElement(entry);
                        }
                        color = null;
                        continue;
                    }
                }
            } else
            if(c == '|')
                separatorPending = true;
            char current;
            // '\r' is dropped. A '|' reaches this point but is not added to the text; it only sets
            // the separator mark for the next entry emitted.
            if((current = s.charAt(pos)) != '\r')
            {
                // A newline always emits the current run, even an empty one, so every line
                // produces an entry and the line index moves on.
                if(current == '\n')
                {
                    entries.addElement(new Object[] {
                        new Integer(line), color, text, new Integer(lineX), null, null
                    });
                    lineX = 0;
                    text = "";
                    textWidth = 0;
                    line++;
                } else
                {
                    int charWidth = font.charWidth(current);
                    // Wrapping works character by character: the run ends before the overflowing
                    // character, which starts the run on the next line.
                    if(lineX + textWidth + charWidth > maxWidth)
                    {
                        entry = new Object[6];
                        entry[0] = new Integer(line);
                        entry[1] = color;
                        entry[2] = text;
                        entry[3] = new Integer(lineX);
                        if(separatorPending)
                        {
                            entry[4] = new Integer(1);
                            separatorPending = false;
                        }
                        lineX = 0;
                        text = "" + current;
                        textWidth = charWidth;
                        entries.addElement(entry);
                        line++;
                    } else
                    if(current != '\n' && current != '|')
                    {
                        text = text + current;
                        textWidth += charWidth;
                    }
                    // The last character always flushes the remaining run, so no text is lost at
                    // the end of the input.
                    if(current == '\n' || pos == s.length() - 1)
                    {
                        entry = new Object[6];
                        entry[0] = new Integer(line);
                        entry[1] = color;
                        entry[2] = text;
                        entry[3] = new Integer(lineX);
                        if(separatorPending)
                        {
                            entry[4] = new Integer(1);
                            separatorPending = false;
                        }
                        lineX = 0;
                        text = "";
                        textWidth = 0;
                        entries.addElement(entry);
                        line++;
                    }
                }
            }
        }

        return entries;
    }

    public static String[] toMarkupLines(String s, int maxWidth, Font font)
    {
        // Lays out without resolving sprites so sprite entries keep their markup, then joins
        // entries sharing a line number back into markup strings.
        Vector entries = layoutRichText(s, maxWidth, font, false);
        Vector lines = new Vector();
        int count = entries.size();
        int currentLine = 0;
        String lineText = "";
        for(int n = 0; n < count; n++)
        {
            Object entry[] = (Object[])entries.elementAt(n);
            int entryLine = ((Integer)entry[0]).intValue();
            String markup;
            int entryColor;
            // Coloured runs are wrapped in <c...>...</c> again. toHexString drops leading zeros,
            // e.g. 0x00ff00 becomes "ff00", which layoutRichText parses back to the same value.
            if(entry[1] != null && (entryColor = ((Integer)entry[1]).intValue()) != -1)
            {
                // Any non-null slot 5, including the forced-outline value 2, is written back as
                // {x}.
                if(entry[5] != null)
                    markup = "<c" + Integer.toHexString(entryColor) + ">{x}" + entry[2] + "</c>";
                else
                    markup = "<c" + Integer.toHexString(entryColor) + ">" + entry[2] + "</c>";
            } else
            {
                markup = (String)entry[2];
            }
            // A new line number closes the line being built. Lines are only started by entries, so
            // a skipped index does not add a blank line.
            if(entryLine != currentLine)
            {
                lines.addElement(lineText);
                lineText = markup;
                currentLine = entryLine;
            } else
            {
                lineText = lineText + markup;
            }
        }

        // The result always has at least one element: empty input gives {""}.
        if(lineText.length() > 0 || lines.size() == 0)
            lines.addElement(lineText);
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks at newlines, dropping a '\r' just before one, and wherever the next character would
     * push a non-empty line past maxWidth. A single character wider than maxWidth still gets a
     * line of its own, so the loop always moves forward.
     */
    public static String[] wrapPlainText(String s, int maxWidth, Font font)
    {
        Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        // Punctuation that is pulled onto the next line together with the preceding character.
        String punctuation = ",.?:\"!;\uFF0C\u3002\uFF1F\uFF1A\u201C\u201D\uFF01\uFF1B";
        int length = s.length();
        for(int pos = 0; pos < length; pos++)
        {
            char c = s.charAt(pos);
            if(c == '\n')
            {
                if(pos > 0 && s.charAt(pos - 1) == '\r')
                    lines.addElement(s.substring(lineStart, pos - 1));
                else
                    lines.addElement(s.substring(lineStart, pos));
                lineStart = pos + 1;
                lineWidth = 0;
            } else
            {
                int charWidth = font.charWidth(c);
                // For example, with maxWidth 30 and 10-pixel characters, "abc," fits "abc"; the
                // ',' overflows and is punctuation, so the break moves back and the lines become
                // "ab" and "c,".
                if(lineWidth != 0 && lineWidth + charWidth > maxWidth)
                {
                    // Stepping pos back one puts the character before the punctuation onto the new
                    // line, and its width is added to the new line's starting width.
                    if(punctuation.indexOf(c) >= 0)
                    {
                        pos--;
                        charWidth += font.charWidth(s.charAt(pos));
                    }
                    lines.addElement(s.substring(lineStart, pos));
                    lineStart = pos;
                    lineWidth = charWidth;
                } else
                {
                    lineWidth += charWidth;
                }
            }
        }

        // A trailing newline leaves width 0, so no empty last line is added.
        if(lineWidth > 0)
            lines.addElement(s.substring(lineStart));
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Concatenates the elements in order with no separator; each element must be a String.
     */
    public static String joinStrings(Vector vector)
    {
        StringBuffer buffer = new StringBuffer();
        int count = vector.size();
        for(int n = 0; n < count; n++)
            buffer.append((String)vector.elementAt(n));

        return buffer.toString();
    }

    /**
     * Null and empty elements are skipped. The newline depends only on the index, so a kept
     * element before an empty last one still ends with a newline: {"a","b",""} gives "a\nb\n".
     */
    public static String joinLines(Vector vector)
    {
        StringBuffer buffer = new StringBuffer();
        int count = vector.size();
        for(int n = 0; n < count; n++)
        {
            String s = (String)vector.elementAt(n);
            if(s != null && !s.equals(""))
            {
                buffer.append(s);
                if(n < count - 1)
                    buffer.append("\n");
            }
        }

        return buffer.toString();
    }

    /**
     * The text as UTF-8 bytes.
     */
    public static byte[] encodeText(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // Falls back to the platform default encoding if UTF-8 is unsupported.
            return s.getBytes();
        }
    }

    /**
     * Big-endian signed 16-bit value, e.g. bytes 0xFF 0xFE give -2.
     */
    public static short readShort(byte data[], int offset)
    {
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int readInt(byte data[], int offset)
    {
        // Big-endian 32-bit value; the & 0xff masks stop sign extension from smearing high bits.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void writeInt(byte data[], int offset, int value)
    {
        // Inverse of readInt. The byte casts keep only the low 8 bits, so >>> and >> give the same
        // bytes.
        data[offset] = (byte)(value >>> 24);
        data[offset + 1] = (byte)(value >> 16);
        data[offset + 2] = (byte)(value >> 8);
        data[offset + 3] = (byte)value;
    }

    // Length is one byte, or two bytes when the high bit of the first is set.
    public static String readCompactString(DataInputStream in)
        throws IOException
    {
        // readByte is signed, so a first byte of 0x80 or more arrives negative. Its bit 0x80 is
        // still set, so the test works. For example, 0x81 0x05 gives length (1 << 8) + 5 = 261,
        // and 0x05 alone gives 5.
        int length = in.readByte();
        if((length & 0x80) != 0)
        {
            length = ((length & 0x7f) << 8) + (in.readByte() & 0xff);
        }
        // Characters follow as two-byte big-endian chars (readChar), not UTF-8.
        char chars[] = new char[length];
        for(int n = 0; n < length; n++)
            chars[n] = in.readChar();

        return new String(chars);
    }

    public static final String readUtf(DataInputStream in)
        throws IOException
    {
        // The prefix is a byte count, so the char array of that size always has room, since each
        // char takes at least one byte.
        int length = in.readUnsignedShort();
        byte bytes[] = new byte[length];
        char chars[] = new char[length];
        int pos = 0;
        int count = 0;
        in.readFully(bytes, 0, length);
        int ascii;
        // Fast path while the bytes are plain ASCII; the general loop below also handles ASCII.
        while(pos < length && (ascii = bytes[pos] & 0xff) <= 127)
        {
            pos++;
            chars[count++] = (char)ascii;
        }

        while(pos < length)
        {
            int first;
            if((first = bytes[pos] & 0xff) < 128)
            {
                pos++;
                chars[count++] = (char)first;
                continue;
            }
            // Two-byte form: five bits from the first byte and six from the second. For example,
            // C3 A9 decodes to 0xE9.
            if(first < 224)
            {
                pos += 2;
                if(pos > length)
                    throw new UTFDataFormatException("malformed input: partial character at end");
                byte second;
                if(((second = bytes[pos - 1]) & 0xc0) != 128)
                    throw new UTFDataFormatException("malformed input around byte " + pos);
                chars[count++] = (char)((first & 0x1f) << 6 | second & 0x3f);
                continue;
            }
            // Three-byte form: four bits, then six, then six; both trailing bytes must start with
            // the bits 10.
            if(first < 240)
            {
                pos += 3;
                if(pos > length)
                    throw new UTFDataFormatException("malformed input: partial character at end");
                byte second = bytes[pos - 2];
                byte third = bytes[pos - 1];
                if((second & 0xc0) == 128 && (third & 0xc0) == 128)
                {
                    chars[count++] = (char)((first & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
                    continue;
                }
                throw new UTFDataFormatException("malformed input around byte " + (pos - 1));
            }
            // Lead bytes of 240 or more have no case here and are rejected.
            throw new UTFDataFormatException("malformed input around byte " + pos);
        }
        return new String(chars, 0, count);
    }

    /**
     * Keeps the entries whose packKey high half is not kind. A fresh table is filled instead of
     * removing during enumeration, and then swapped in.
     */
    public static void removePacketsOf(int kind)
    {
        Hashtable kept = new Hashtable();
        for(Enumeration keys = pendingPackets.keys(); keys.hasMoreElements();)
        {
            Long key = (Long)keys.nextElement();
            if((int)(key.longValue() >> 32) != kind)
                kept.put(key, pendingPackets.get(key));
        }

        pendingPackets = kept;
    }

    public static void sendPosition(int direction, int x, int y, int state)
    {
        // Sends the current server time, x and y truncated to 16 bits, the direction as a byte,
        // and the state as a short, in that order. Write failures are only printed.
        DataPacket packet = new DataPacket(105);
        try
        {
            packet.writeInt(RequestTask.getCurrentTime());
            packet.writeShort((short)x);
            packet.writeShort((short)y);
            packet.writeByte((byte)direction);
            packet.writeShort((short)state);
            RequestTask.sendRequest(packet);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The header's top bit marks removal and its low seven bits give the kind, followed by type id
     * and unit id. Kinds 3, 5 and 6 carry an extra unsigned short only when not removed. Other
     * kinds read nothing more and change nothing.
     */
    public static void handleStateChange(DataPacket packet)
    {
        int header = packet.readUnsignedByte();
        boolean removed = (header & 0x80) == 128;
        int kind = header & 0x7f;
        int typeId = packet.readInt();
        int unitId = packet.readInt();
        switch(kind)
        {
        case 1:
            applyUnitState(kind, typeId, unitId, removed, -1);
            break;

        case 3:
        case 5:
        case 6:
            // The extra field is read only on this branch, so a removal record is shorter than an
            // addition record.
            if(removed)
                applyUnitState(kind, typeId, unitId, true, -1);
            else
            {
                int extra = packet.readUnsignedShort();
                applyUnitState(kind, typeId, unitId, false, extra);
            }
            break;
        }
        // Set once the packet is handled, as the other handlers here do.
        packet.flagged = true;
    }

    /**
     * A count byte followed by that many records in handleStateChange's layout. Each record's
     * length depends on its kind and removal bit, so they must be read in order.
     */
    public static void handleStateBatch(DataPacket packet)
    {
        int count = packet.readUnsignedByte();
        for(int n = 0; n < count; n++)
        {
            int header = packet.readUnsignedByte();
            boolean removed = (header & 0x80) == 128;
            int kind = header & 0x7f;
            int typeId = packet.readInt();
            int unitId = packet.readInt();
            switch(kind)
            {
            case 1:
                applyUnitState(kind, typeId, unitId, removed, -1);
                break;

            case 3:
            case 5:
            case 6:
                if(removed)
                    applyUnitState(kind, typeId, unitId, removed, -1);
                else
                {
                    int extra = packet.readUnsignedShort();
                    applyUnitState(kind, typeId, unitId, removed, extra);
                }
                break;
            }
        }

        packet.flagged = true;
    }

    /**
     * Kind 1 handles characters, and kinds 3, 5 and 6 handle fixtures. A newly seen unit is
     * created, registered, and has its details requested through sendUnitInfoRequest.
     */
    private static void applyUnitState(int kind, int typeId, int unitId, boolean removed, int extra)
    {
        switch(kind)
        {
        case 1:
            unnamed.Character character = GameWorld.getCharacterById(unitId);
            if(removed)
            {
                if(character != null)
                {
                    // On removal the character waits for a reply. It either notifies scripts with
                    // command 14040 or, when entityTable has nothing for its type, is taken out of
                    // the world.
                    character.waitingReply = true;
                    if(character.notifyOnChange)
                        GameWorld.instance.sendCommand(14040, new Integer(character.typeId));
                    else
                    if(GameWorld.entityTable.get(new Integer(character.typeId)) == null)
                        GameWorld.removeActor(character, false);
                }
            } else
            {
                if(character == null)
                {
                    character = unnamed.Character.create(typeId, unitId);
                    GameWorld.registerActor(character);
                    sendUnitInfoRequest(unitId);
                }
                if(character.notifyOnChange)
                    GameWorld.instance.sendCommand(14041, new Integer(character.typeId));
                // Parks the character at x -1000. handleUnitDelta treats x below -500 as a cue to
                // jump to the next reported position instead of animating towards it.
                character.mover.setPosition(-1000, character.mover.getPosY());
                character.waitingReply = false;
            }
            break;

        case 3:
        case 5:
        case 6:
            // Removal is passed on even when no fixture is found. Creation receives the extra
            // value, and kind 6 also sends command 10010 with its type id.
            Fixture fixture = GameWorld.getFixtureById(unitId);
            if(removed)
                GameWorld.removeActor(fixture, false);
            else
            {
                if(fixture == null)
                {
                    fixture = Fixture.create((byte)kind, typeId, unitId, extra);
                    GameWorld.registerActor(fixture);
                    sendUnitInfoRequest(unitId);
                    if(kind == 6)
                        fixture.sendCommand(10010, new Integer(fixture.typeId));
                }
            }
            break;
        }
    }

    // Header bits 7..3 flag which optional blocks follow; the low three bits give the unit kind.
    public static void handleUnitDelta(DataPacket packet)
    {
        // Rewinds so the header is read from the start even if the packet was read before. Header
        // bits 7-3 flag the optional blocks and must be checked in this order, because each block
        // is present only when flagged.
        packet.rewind();
        int header = packet.readUnsignedByte();
        boolean hasPosition = (header >> 7 & 0x1) == 1;
        boolean hasMovement = (header >> 6 & 0x1) == 1;
        boolean hasStats = (header >> 5 & 0x1) == 1;
        boolean hasFlags = (header >> 4 & 0x1) == 1;
        boolean hasExtra = (header >> 3 & 0x1) == 1;
        int unitId = packet.readInt();
        // The kind comes from the header's low three bits, but it is taken after the unit id has
        // been read, matching the byte order.
        int kind = header & 0x7;
        int x = 0;
        int y = 0;
        int speed = 0;
        int moveTime = 0;
        int direction = 0;
        short flags = 0;
        int targetId = -1;
        Actor actor = null;
        switch(kind)
        {
        case 1:
            // A known character just has its lastTick refreshed. An unknown one is created with
            // the unit id used for both ids, registered, and has its details requested. Fixtures
            // are only looked up, never created here.
            if((actor = GameWorld.getCharacterById(unitId)) != null)
            {
                ((unnamed.Character)actor).lastTick = System.currentTimeMillis();
                break;
            }
            actor = unnamed.Character.create(unitId, unitId);
            GameWorld.registerActor(actor);
            sendUnitInfoRequest(unitId);
            break;

        case 3:
        case 5:
        case 6:
            actor = GameWorld.getFixtureById(unitId);
            break;
        }
        if(hasPosition)
        {
            int mapId = packet.readUnsignedShort();
            int slot = -1;
            // A set top bit in the map id means an int slot follows, and the bit is then cleared.
            // For example, 0x8005 reads a slot and leaves map 5.
            if(mapId >> 15 == 1)
            {
                slot = packet.readInt();
                mapId &= 0x7fff;
            }
            boolean mapChanged = false;
            // Characters take the reported slot; other kinds copy the player's current slot.
            if(actor != null)
            {
                if(actor.mover.getMapId() != mapId)
                    mapChanged = true;
                actor.mover.setMapId(mapId);
                if(kind == 1)
                    actor.mover.setMapSlot(slot);
                else
                    actor.mover.setMapSlot(GameWorld.player.mover.getMapSlot());
            }
            // The coordinates are read even when no actor was found, so later fields stay aligned.
            x = packet.readUnsignedShort();
            y = packet.readUnsignedShort();
            // Jumps straight to the position when the actor is parked below x -500 or has changed
            // map; otherwise movement below animates it.
            if(actor != null && (actor.mover.getPosX() < -500 || mapChanged))
                actor.mover.setPosition(x, y);
        }
        if(hasMovement)
        {
            speed = packet.readUnsignedByte();
            moveTime = packet.readInt();
            direction = packet.readUnsignedByte();
            // Only fixture kinds carry a target id in the movement block; -1 stays as the default.
            switch(kind)
            {
            case 3:
            case 5:
            case 6:
                targetId = packet.readInt();
                break;
            }
        }
        if(actor != null && hasStats)
        {
            // Only mp and morale are read from the stats block; hp and maxHp are both set to 200.
            actor.hp = 200;
            actor.mp = packet.readUnsignedByte();
            actor.maxHp = 200;
            actor.morale = packet.readUnsignedByte();
            if(kind == 1 && GameWorld.player.teamPanelOpen)
            {
                // With the team panel open, character stats go to the "game_panel" script's
                // RefreshTeamPanel, holding the channel's lock while registering handles and
                // calling.
                CommandChannel channel = ScriptSession.findByName("game_panel").getVm();
                synchronized(channel)
                {
                    channel.callByName("RefreshTeamPanel", new int[] {
                        channel.register(packet), channel.register(actor), unitId, actor.hp, actor.mp, actor.maxHp, actor.morale
                    });
                }
            }
            if(actor == GameWorld.player.target)
                GameWorld.instance.sendCommand(14020, null);
        }
        if(actor != null && hasFlags)
        {
            flags = packet.readShort();
            // Bit 0 is ignored in the comparison. The script is told only when the other bits
            // differ, and gets both the new and old values before the new ones are stored.
            if((actor.unitFlags & 0xfffe) != (flags & 0xfffe))
            {
                CommandChannel channel = ScriptSession.findById(ScriptSession.gameWorldHandle).getVm();
                synchronized(channel)
                {
                    channel.callByName("UnitMoveForthChanged", new int[] {
                        channel.register(packet), channel.register(actor), kind, unitId, flags, actor.unitFlags
                    });
                }
            }
            actor.unitFlags = flags;
        }
        if(actor != null && hasExtra)
        {
            // The extra byte goes to the "game_world" script with the unit's kind and id.
            int extra = packet.readUnsignedByte();
            CommandChannel channel = ScriptSession.findByName("game_world").getVm();
            synchronized(channel)
            {
                channel.callByName("UnitMoveFifthChanged", new int[] {
                    channel.register(packet), channel.register(actor), kind, unitId, extra
                });
            }
        }
        // Movement starts only for a live actor with nothing queued, whose packet had position,
        // movement and flags, and which shares the player's map and slot.
        if(actor != null && !actor.removed && actor.childQueue.size() == 0 && hasPosition && hasMovement && hasFlags && actor.mover.getMapId() == GameWorld.player.mover.getMapId() && actor.mover.getMapSlot() == GameWorld.player.mover.getMapSlot())
        {
            // Already at the target, it is just placed there. Otherwise movement starts from
            // pathAnim and pathEndAnim, with flag bit 0 passed along and the speed doubled.
            if(actor.mover.getPosX() == x && actor.mover.getPosY() == y)
                actor.mover.setPosition(x, y);
            else
            {
                int fromX = actor.pathAnim;
                int fromY = actor.pathEndAnim;
                boolean flagged = (flags & 0x1) == 1;
                if(GameWorld.player.mover.getMapId() == actor.mover.getMapId())
                    actor.mover.startMovement(x, y, fromX, fromY, flagged, speed << 1, moveTime, direction, actor, true, targetId);
                else
                    actor.mover.setPosition(-1000, y);
            }
        }
        // A character not yet ready asks for details with request 348 once; detailRequested stops
        // later deltas from asking again.
        if(kind == 1 && actor != null && !actor.ready && !actor.detailRequested)
        {
            DataPacket request = new DataPacket(348);
            try
            {
                request.writeInt(unitId);
                RequestTask.sendRequest(request);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            actor.detailRequested = true;
        }
        packet.flagged = true;
    }

    // Replays a cached info packet for the unit's kind and template if there is one, else asks the server.
    private static void sendUnitInfoRequest(int unitId)
    {
        Actor actor;
        if((actor = GameWorld.findActorById(unitId)) != null)
        {
            DataPacket cached;
            // A cached packet for this kind and type is rewound and given the new unit id through
            // patchInt before being queued locally, so no server round trip is needed.
            if((cached = (DataPacket)pendingPackets.get(packKey(actor.kind, actor.typeId))) != null)
            {
                cached.rewind();
                cached.patchInt(unitId);
                GameWorld.dispatchMessageQueued(cached);
                return;
            }
        }
        // Otherwise query 196 carries the unit id. It is sent even if the write failed.
        DataPacket query = new DataPacket(196);
        try
        {
            query.writeInt(unitId);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        RequestTask.sendRequest(query);
    }

    /**
     * Marked handled before removal; any unit id is passed on to removeCharacter.
     */
    public static void handleRemoveUnit(DataPacket packet)
    {
        int unitId = packet.readInt();
        packet.flagged = true;
        GameWorld.removeCharacter(unitId);
    }

    public static void handleUnitDestroyed(DataPacket packet)
    {
        int unitId = packet.readInt();
        // Only characters (kind 1) are removed; other kinds and unknown ids are ignored. This
        // handler does not set flagged.
        Actor actor = GameWorld.findActorById(unitId);
        if(actor != null)
            switch(actor.kind)
            {
            case 1:
                GameWorld.removeCharacter(unitId);
                break;
            }
    }

    /**
     * Request 107 sets and 108 clears. Both carry the server time, full 32-bit x and y, and a
     * direction byte.
     */
    public static void sendSetFlag(int direction, int x, int y, boolean set)
    {
        DataPacket packet;
        if(set)
            packet = new DataPacket(107);
        else
            packet = new DataPacket(108);
        try
        {
            packet.writeInt(RequestTask.getCurrentTime());
            packet.writeInt(x);
            packet.writeInt(y);
            packet.writeByte((byte)direction);
            RequestTask.sendRequest(packet);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Three ints are always read. A known actor gets command 10061 when alternate is set,
     * otherwise 10060, with the values in an array that starts with 1 and ends with 0. Unknown
     * units are dropped.
     */
    public static void handleUnitEvent(DataPacket packet, boolean alternate)
    {
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        Actor actor = GameWorld.findActorById(unitId);
        if(actor != null)
            if(alternate)
                actor.sendCommand(10061, new int[] {
                    1, unitId, first, second, 0
                });
            else
                actor.sendCommand(10060, new int[] {
                    1, unitId, first, second, 0
                });
    }

    /**
     * Field order: unit id, two ints, two signed bytes, two ints. They are forwarded to a known
     * actor as command 10070 behind a leading 1.
     */
    public static void handleUnitEffect(DataPacket packet)
    {
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        byte third = packet.readByte();
        byte fourth = packet.readByte();
        int fifth = packet.readInt();
        int sixth = packet.readInt();
        Actor actor = GameWorld.findActorById(unitId);
        if(actor != null)
            actor.sendCommand(10070, new int[] {
                1, unitId, first, second, third, fourth, fifth, sixth
            });
    }

    /**
     * The skill byte comes before the unit id on the wire. The command array puts it before the
     * unit id too.
     */
    public static void handleUnitSkill(DataPacket packet)
    {
        int skill = packet.readUnsignedByte();
        int unitId = packet.readInt();
        int first = packet.readInt();
        int second = packet.readInt();
        Actor actor = GameWorld.findActorById(unitId);
        if(actor != null)
            actor.sendCommand(10130, new int[] {
                1, skill, unitId, first, second
            });
    }

    /**
     * Java evaluates arguments left to right, so the four ints reach configureSpawn in packet
     * order.
     */
    public static void handleUnitMove(DataPacket packet)
    {
        packet.flagged = true;
        GameWorld.configureSpawn(packet.readInt(), packet.readInt(), packet.readInt(), packet.readInt());
    }

    // Asks the server for a file not found locally; its chunks come back as packet 2382.
    public static void sendFileRequest(String name)
    {
        // The session key goes before the name. Failures are only printed.
        DataPacket packet = new DataPacket(2381);
        try
        {
            packet.writeInt(GameConfig.getSessionKey());
            packet.writeString(name);
            RequestTask.sendRequest(packet);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Collects partial chunks per name until totalSize bytes arrived, then stores the whole chunk.
    public static void handleChunkData(DataPacket packet)
    {
        // Fields in wire order: name, chunk id, total size, offset, then the byte payload.
        String name = packet.readString();
        int chunkId = packet.readInt();
        int totalSize = packet.readInt();
        int offset = packet.readInt();
        byte data[] = packet.readByteArray();
        // A total of 0, or a payload already covering the total, is stored at once. Otherwise the
        // payload is one piece of a larger file, gathered per name in the logger's partial tables.
        if(totalSize != 0 && totalSize > data.length)
        {
            Logger resources = GameConfig.resources;
            resources.receivedBytes += data.length;
            byte assembled[];
            // The first piece allocates a buffer of totalSize, and later pieces reuse the stored
            // one.
            if((assembled = (byte[])resources.partialData.get(name)) == null)
                assembled = new byte[totalSize];
            // A piece that would not fit at its offset is dropped, though its bytes were already
            // counted in receivedBytes.
            if(offset < 0 || offset > assembled.length - data.length)
                return;
            System.arraycopy(data, 0, assembled, offset, data.length);
            Integer received = (Integer)resources.partialSizes.get(name);
            int previous = 0;
            if(received != null)
                previous = received.intValue();
            int receivedSize;
            // Completion is judged by adding up piece lengths. For example, with a total of 1000,
            // pieces of 600 at 0 and 400 at 600 reach 1000 and the whole buffer is written.
            if((receivedSize = data.length + previous) == totalSize)
            {
                resources.partialSizes.remove(name);
                resources.partialData.remove(name);
                Logger.write(name, chunkId, assembled);
                return;
            }
            resources.partialSizes.put(name, new Integer(receivedSize));
            resources.partialData.put(name, assembled);
            return;
        }
        // The unsplit case writes the payload as received.
        Logger.write(name, chunkId, data);
    }

    /**
     * Request 162 with three ints. Any failure is silently ignored.
     */
    public static void sendSimpleRequest(int first, int second, int third)
    {
        DataPacket packet = new DataPacket(162);
        try
        {
            packet.writeInt(first);
            packet.writeInt(second);
            packet.writeInt(third);
            RequestTask.sendRequest(packet);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Request 174: an int id, then three values cut to their low 8 bits. Failures are silently
     * ignored.
     */
    public static void sendByteRequest(int id, int first, int second, int third)
    {
        DataPacket packet = new DataPacket(174);
        try
        {
            packet.writeInt(id);
            packet.writeByte((byte)first);
            packet.writeByte((byte)second);
            packet.writeByte((byte)third);
            RequestTask.sendRequest(packet);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Reads unit, target, two shorts, a byte and the skill short. The command array reorders them
     * to put skill before the two shorts.
     */
    public static void handleUnitAttack(DataPacket packet)
    {
        int unitId = packet.readInt();
        int targetId = packet.readInt();
        short first = packet.readShort();
        short second = packet.readShort();
        int third = packet.readUnsignedByte();
        short skill = packet.readShort();
        packet.flagged = true;
        Actor actor = GameWorld.findActorById(unitId);
        if(actor != null)
            actor.sendCommand(10150, new int[] {
                1, unitId, targetId, skill, first, second, third
            });
    }

    /**
     * tiles and transforms are parallel lists of byte rows. The column count comes from the first
     * row, so every row must be at least that long. Signed bytes limit frames and transforms to
     * 127 at most.
     */
    public static void drawTileGrid(Sprite sprite, Vector tiles, Vector transforms, int tileWidth, int tileHeight, Graphics g)
    {
        int rows = tiles.size();
        int columns = ((byte[])tiles.elementAt(0)).length;
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
                sprite.drawTransformedAnchored(g, ((byte[])tiles.elementAt(row))[column], column * tileWidth, row * tileHeight, ((byte[])transforms.elementAt(row))[column], 0);

        }

    }

    // Draws the part of the tile map visible in a view centred on focusX/focusY, clamped to the map edges.
    public static void drawTileGridClipped(Sprite sprite, Vector tiles, Vector transforms, int focusX, int focusY, int viewWidth, int viewHeight, int tileWidth, int tileHeight, Graphics g)
    {
        // The map must be at least as large as the view, because the visible counts below are not
        // limited to the map size.
        int rows = tiles.size();
        int columns = ((byte[])tiles.elementAt(0)).length;
        int mapWidth = columns * tileWidth;
        int mapHeight = rows * tileHeight;
        int viewX;
        // Centres the view on the focus but clamps it to the edges. For example, with a 320-wide
        // map and a 176-wide view, focus 50 gives 0, focus 160 gives 72, and focus 300 gives 144,
        // so the right edge ends at 320.
        if(focusX < viewWidth / 2)
            viewX = 0;
        else
        if(mapWidth - focusX < viewWidth / 2)
            viewX = focusX - (viewWidth - (mapWidth - focusX));
        else
            viewX = focusX - viewWidth / 2;
        int viewY;
        if(focusY < viewHeight / 2)
            viewY = 0;
        else
        if(mapHeight - focusY < viewHeight / 2)
            viewY = focusY - (viewHeight - (mapHeight - focusY));
        else
            viewY = focusY - viewHeight / 2;
        // The remainder is how far the first tile is cut off, so drawing starts that many pixels
        // left of or above 0.
        int offsetX = viewX % tileWidth;
        int offsetY = viewY % tileHeight;
        int startX = -offsetX;
        int startY = -offsetY;
        int visibleRows;
        // Rounds up to cover the partial tile at the far edge. For example, view 176 with offset 0
        // and 16-pixel tiles gives exactly 11 columns.
        if((viewHeight + offsetY) % tileHeight > 0)
            visibleRows = (viewHeight + offsetY) / tileHeight + 1;
        else
            visibleRows = (viewHeight + offsetY) / tileHeight;
        int visibleColumns;
        if((viewWidth + offsetX) % tileWidth > 0)
            visibleColumns = (viewWidth + offsetX) / tileWidth + 1;
        else
            visibleColumns = (viewWidth + offsetX) / tileWidth;
        // Tile indexes of the top-left visible tile, e.g. viewX 144 with 16-pixel tiles starts at
        // column 9.
        int firstRow = viewY / tileHeight;
        int firstColumn = viewX / tileWidth;
        for(int row = 0; row < visibleRows; row++)
        {
            for(int column = 0; column < visibleColumns; column++)
                sprite.drawTransformedAnchored(g, ((byte[])tiles.elementAt(row + firstRow))[column + firstColumn], startX + column * tileWidth, startY + row * tileHeight, ((byte[])transforms.elementAt(row + firstRow))[column + firstColumn], 0);

        }

    }

    /**
     * Tries a fixed list of device system properties in order and keeps the first that is not
     * blank. It returns the trimmed value, or "" when none is set.
     */
    public static String readImei()
    {
        String s = System.getProperty("phone.imei");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.nokia.IMEI");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.nokia.mid.imei");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.sonyericsson.imei");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.siemens.imei");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.motorola.IMEI");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("phone.IMEI");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("com.samsung.imei");
        if(s == null || "".equals(s.trim()))
            s = System.getProperty("IMEI");
        if(s == null)
            s = "";
        return s.trim();
    }

    public static Image tintImage(Image source, int delta)
    {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        // Opaque white becomes transparent white; pixels already transparent white stay. Every
        // other pixel has delta added to the whole packed ARGB value, so a carry can cross
        // channels. For example, delta 0x10 turns 0xff202020 into 0xff202030.
        for(int n = 0; n < pixels.length; n++)
            if(pixels[n] == -1)
                pixels[n] = 0xff_ffff;
            else
            if(pixels[n] != 0xff_ffff)
                pixels[n] += delta;

        return Image.createRGBImage(pixels, width, height, true);
    }

    public static void setGlobalInt(String s, int value)
    {
        // Integers stored here are what getGlobalInt reads back.
        globalValues.put(s, new Integer(value));
    }

    // Mirrors a script global store (heap index -> value) into a DeviceService's cache.
    public static void storeEntry(Hashtable table, int key, int value)
    {
        // Keys and values are boxed as Integer, and a repeated key replaces the earlier value.
        table.put(new Integer(key), new Integer(value));
    }

    public static void setGlobal(String s, Object value)
    {
        globalValues.put(s, value);
    }

    public static void removeGlobal(String s)
    {
        globalValues.remove(s);
    }

    /**
     * A missing key gives 0. A key holding a non-Integer throws ClassCastException.
     */
    public static int getGlobalInt(String s)
    {
        int value = 0;
        if(globalValues.containsKey(s))
            value = ((Integer)globalValues.get(s)).intValue();
        return value;
    }

    /**
     * A missing key gives "". A key holding a non-String throws ClassCastException.
     */
    public static String getGlobalString(String s)
    {
        String value;
        if(globalValues.containsKey(s))
            value = (String)globalValues.get(s);
        else
            value = "";
        return value;
    }

    public static Object getGlobal(String s)
    {
        return globalValues.get(s);
    }

    /**
     * Opens the store, creating it if absent, and returns the new record id. Any failure returns
     * -1. The finally block closes the store even on that early return and ignores close errors.
     */
    public static int addRecord(String storeName, byte data[])
    {
        RecordStore store = null;
        int id = -1;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            id = store.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            return id;
        }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        return id;
    }

    /**
     * Opens the store, creating it if absent, and returns the record's bytes. Any failure, such as
     * an unknown id, gives null. The store is closed either way.
     */
    public static byte[] readRecord(String storeName, int id)
    {
        RecordStore store = null;
        byte[] data = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            data = store.getRecord(id);
        }
        catch(Exception e)
        {
            return data;
        }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        return data;
    }

    /**
     * True only if the delete call returned normally; any exception, an unknown id included, gives
     * false.
     */
    public static boolean deleteRecord(String storeName, int id)
    {
        RecordStore store = null;
        boolean deleted = false;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            store.deleteRecord(id);
            deleted = true;
        }
        catch(Exception e)
        {
            return deleted;
        }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        return deleted;
    }

    // Stores the data prefixed with a 0 byte, replacing the first record that starts with 0; tag is not used.
    public static boolean writeTaggedRecord(String storeName, byte[] data, byte tag)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int recordId = -1;
            while(records.hasNextElement())
            {
                int id = records.nextRecordId();
                byte[] record = store.getRecord(id);
                if(record.length > 0 && record[0] == 0)
                {
                    recordId = id;
                    break;
                }
            }
            // The enumeration is released before the store is modified.
            records.destroy();
            byte[] newData = new byte[1 + data.length];
            System.arraycopy(data, 0, newData, 1, data.length);
            newData[0] = 0;
            // With no record starting with 0 a new record is added; otherwise the first match is
            // overwritten, so repeated writes keep a single such record.
            if(recordId == -1)
                store.addRecord(newData, 0, newData.length);
            else
                store.setRecord(recordId, newData, 0, newData.length);
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        return true;
    }

    // Returns the first record starting with a 0 byte, without that byte; tag is not used.
    public static byte[] readTaggedRecord(String storeName, byte tag)
    {
        RecordStore store = null;
        byte data[] = null;
        try
        {
            // Opened without creating, so a missing store throws and the method returns null
            // rather than leaving an empty store behind.
            store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while(records.hasNextElement())
            {
                byte[] record = records.nextRecord();
                if(record.length > 0 && record[0] == 0)
                {
                    data = record;
                    break;
                }
            }
            records.destroy();
            if(data != null)
            {
                // Strips the leading 0 byte that writeTaggedRecord added.
                byte[] newData = new byte[data.length - 1];
                System.arraycopy(data, 1, newData, 0, data.length - 1);
                data = newData;
            }
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            if(store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
            }
        }
        return data;
    }

    /**
     * Errors are ignored, so a missing store is not an error here.
     */
    public static void deleteRecordStore(String storeName)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e) { }
    }

    // Inflates a whole GZIP member held in memory; the output size is taken from the ISIZE trailer.
    public static synchronized byte[] gunzip(byte data[])
        throws IOException
    {
        // The cursor is static, so it is reset here and the method is synchronized to keep two
        // calls from sharing it.
        gzipBitCount = 0;
        gzipBitBuffer = 0;
        gzipPos = 0;
        // Checks the GZIP identification bytes and compression method 8 (deflate) defined by the
        // format.
        if(readBits(data, 16) != 35615 || readBits(data, 8) != 8)
            throw new IOException("Invalid GZIP format");
        // The flags byte decides which optional header fields follow.
        int flags = readBits(data, 8);
        // Skips the modification time (four bytes), the extra-flags byte and the OS byte.
        gzipPos += 6;
        if((flags & 4) != 0)
            gzipPos += readBits(data, 16);
        if((flags & 8) != 0)
        {
            while(data[gzipPos++] != 0) ;
        }
        if((flags & 16) != 0)
        {
            while(data[gzipPos++] != 0) ;
        }
        if((flags & 2) != 0)
            gzipPos += 2;
        // All header reads so far were whole bytes, so the bit cursor is aligned and gzipPos marks
        // the start of the deflate data.
        int headerEnd = gzipPos;
        // The last four bytes hold the uncompressed size, little-endian, read as low half then
        // high half. It sizes the output exactly, so data with a false size fails on array bounds.
        gzipPos = data.length - 4;
        byte out[] = new byte[readBits(data, 16) | readBits(data, 16) << 16];
        int outPos = 0;
        gzipPos = headerEnd;
        int lastBlock;
        do
        {
            // Each block starts with its final-block bit and two type bits: 0 stored, 1 fixed
            // codes, 2 dynamic codes.
            lastBlock = readBits(data, 1);
            int blockType = readBits(data, 2);
            if(blockType == 0)
            {
                // Stored blocks start on a byte boundary, so the rest of the current byte is
                // discarded. The length and its complement follow; the complement is read but not
                // checked.
                gzipBitCount = 0;
                int storedLength = readBits(data, 16);
                readBits(data, 16);
                System.arraycopy(data, gzipPos, out, outPos, storedLength);
                gzipPos += storedLength;
                outPos += storedLength;
            } else
            {
                int literalTable[];
                int distanceTable[];
                if(blockType == 2)
                {
                    // Dynamic header: literal/length and distance code counts, then 3-bit
                    // code-length codes in the format's fixed order.
                    int literalCount = readBits(data, 5) + 257;
                    int distanceCount = readBits(data, 5) + 1;
                    int codeLengthCount = readBits(data, 4) + 4;
                    byte codeLengths[] = new byte[19];
                    for(int n = 0; n < codeLengthCount; n++)
                        codeLengths[codeLengthOrder[n]] = (byte)readBits(data, 3);

                    int codeLengthTable[] = buildHuffmanTable(codeLengths, 18);
                    literalTable = buildHuffmanTable(readCodeLengths(data, codeLengthTable, literalCount), literalCount - 1);
                    distanceTable = buildHuffmanTable(readCodeLengths(data, codeLengthTable, distanceCount), distanceCount - 1);
                } else
                {
                    // Fixed Huffman lengths from the deflate format: 8 bits for 0-143, 9 for
                    // 144-255, 7 for 256-279, 8 for 280-287, and all 32 distance codes are 5 bits.
                    byte literalLengths[] = new byte[288];
                    for(int n = 0; n < 144; n++)
                        literalLengths[n] = 8;

                    for(int n = 144; n < 256; n++)
                        literalLengths[n] = 9;

                    for(int n = 256; n < 280; n++)
                        literalLengths[n] = 7;

                    for(int n = 280; n < 288; n++)
                        literalLengths[n] = 8;

                    literalTable = buildHuffmanTable(literalLengths, 287);
                    byte distanceLengths[] = new byte[32];
                    for(int n = 0; n < distanceLengths.length; n++)
                        distanceLengths[n] = 5;

                    distanceTable = buildHuffmanTable(distanceLengths, 31);
                }
                int symbol;
                // Symbol 256 ends the block, symbols below it are literal bytes, and those above
                // are lengths followed by a distance code.
                while((symbol = decodeSymbol(data, literalTable)) != 256)
                {
                    if(symbol > 256)
                    {
                        // Length symbols are indexed from 257 into the base and extra-bit tables;
                        // for example, symbol 265 gives base 11 plus one extra bit.
                        symbol -= 257;
                        int length = lengthBase[symbol];
                        int extraBits;
                        if((extraBits = lengthExtraBits[symbol]) > 0)
                            length += readBits(data, extraBits);
                        int distanceCode = decodeSymbol(data, distanceTable);
                        int distance = distanceBase[distanceCode];
                        if((extraBits = distanceExtraBits[distanceCode]) > 0)
                            distance += readBits(data, extraBits);
                        int from = outPos - distance;
                        // Copies that overlap their own source are done in growing blocks. For
                        // example, distance 1 and length 5 copy 1 byte, then 2, then the last 2,
                        // and each step doubles the repeated pattern.
                        for(; distance < length; length -= distance, distance <<= 1)
                        {
                            System.arraycopy(out, from, out, outPos, distance);
                            outPos += distance;
                        }

                        System.arraycopy(out, from, out, outPos, length);
                        outPos += length;
                        continue;
                    }
                    out[outPos++] = (byte)symbol;
                }
            }
        } while(lastBlock == 0);
        return out;
    }

    private static int readBits(byte data[], int count)
    {
        // Bits are taken least significant first. A fresh byte is loaded when the previous one is
        // used up; otherwise reading continues from the unread high bits.
        int value = gzipBitCount == 0 ? (gzipBitBuffer = data[gzipPos++] & 0xff) : gzipBitBuffer >> gzipBitCount;
        for(int shift = 8 - gzipBitCount; shift < count; shift += 8)
        {
            gzipBitBuffer = data[gzipPos++] & 0xff;
            value |= gzipBitBuffer << shift;
        }

        // For example, after 5 bits of a byte, reading 5 more takes 3 from it and 2 from the next
        // byte, leaving the cursor at bit 2 of that byte.
        gzipBitCount = gzipBitCount + count & 7;
        // Masks the result to the bits asked for, dropping any spare high bits loaded from the
        // last byte.
        return value & (1 << count) - 1;
    }

    private static int decodeSymbol(byte data[], int table[])
    {
        // Starts at the root, node 0. Inner nodes are non-negative and leaves have the sign bit
        // set, so the loop ends on a leaf.
        int node = table[0];
        while(node >= 0) 
        {
            if(gzipBitCount == 0)
                gzipBitBuffer = data[gzipPos++] & 0xff;
            // Huffman codes are consumed one bit at a time from the shared buffer: 0 follows the
            // high-half child and 1 the low-half child.
            if((gzipBitBuffer & 1 << gzipBitCount) == 0)
                node = table[node >> 16];
            else
                node = table[node & 0xffff];
            gzipBitCount = gzipBitCount + 1 & 7;
        }
        return node & 0xffff;
    }

    private static byte[] readCodeLengths(byte data[], int table[], int count)
    {
        // Decodes count code lengths with the code-length tree. Symbols 0-15 are lengths
        // themselves; 16-18 are repeats.
        byte lengths[] = new byte[count];
        int pos = 0;
        int previous = 0;
        while(pos < count)
        {
            int symbol;
            if((symbol = decodeSymbol(data, table)) >= 16)
            {
                int repeat;
                // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes
                // 11-138 zeros. For example, 8 then 16 with extra bits 1 gives five 8s.
                if(symbol == 16)
                {
                    repeat = 3 + readBits(data, 2);
                    symbol = previous;
                } else
                {
                    if(symbol == 17)
                        repeat = 3 + readBits(data, 3);
                    else
                        repeat = 11 + readBits(data, 7);
                    symbol = 0;
                }
                while(repeat-- > 0)
                    lengths[pos++] = (byte)symbol;
            } else
            {
                lengths[pos++] = (byte)symbol;
            }
            // After a zero run, previous becomes 0, so a following 16 repeats zeros.
            previous = symbol;
        }
        return lengths;
    }

    // Builds a binary decoding tree: inner nodes hold child indexes (0-branch high 16 bits, 1-branch low),
    // leaves hold 0x80000000 | symbol.
    private static int[] buildHuffmanTable(byte lengths[], int maxSymbol)
    {
        int counts[] = new int[17];
        for(int n = 0; n < lengths.length; n++)
            counts[lengths[n]]++;

        int code = 0;
        counts[0] = 0;
        int nextCode[] = new int[17];
        // Canonical code starts per length. The addition binds before the shift, and counts[0] is
        // zeroed so unused symbols do not move the codes. For example, lengths {2,1,3,3} give
        // codes 10, 0, 110 and 111.
        for(int bits = 1; bits <= 16; bits++)
            nextCode[bits] = code = code + counts[bits - 1] << 1;

        // Node 0 is the root and new nodes are taken from index 1, so a child index of 0 can mean
        // "no child yet".
        int tree[] = new int[(maxSymbol << 1) + 16];
        int nextNode = 1;
        for(int symbol = 0; symbol <= maxSymbol; symbol++)
        {
            byte length;
            // Zero-length symbols have no code and are left out of the tree.
            if((length = lengths[symbol]) != 0)
            {
                int symbolCode = nextCode[length]++;
                int node = 0;
                for(int bit = length - 1; bit >= 0; bit--)
                    if((symbolCode & 1 << bit) == 0)
                    {
                        int child;
                        // The high half holds the 0-branch child and the low half the 1-branch
                        // child. A missing child is created from nextNode, and an existing one is
                        // followed.
                        if((child = tree[node] >> 16) == 0)
                        {
                            tree[node] |= nextNode << 16;
                            node = nextNode++;
                        } else
                        {
                            node = child;
                        }
                    } else
                    {
                        int child;
                        if((child = tree[node] & 0xffff) == 0)
                        {
                            tree[node] |= nextNode;
                            node = nextNode++;
                        } else
                        {
                            node = child;
                        }
                    }

                // The leaf keeps the symbol in its low 16 bits with the sign bit set, which is how
                // decodeSymbol recognises it.
                tree[node] = 0x8000_0000 | symbol;
            }
        }

        return tree;
    }

    /**
     * Holds one Integer under counterKey; nextCounter replaces it each time.
     */
    private Hashtable counters;

    private Integer counterKey;

    public static final Actor emptyUnit = null;

    private static Image stripImage = null;

    /**
     * Strips for fillAlphaRect, keyed by the full ARGB colour; stripImage only holds the latest
     * one looked up.
     */
    private static Hashtable imageCache = new Hashtable();

    /**
     * (x, y) pairs per direction, the negation of forwardSteps.
     */
    private static int backwardSteps[] = {
        0, -1, -1, 0, 1, 0, 0, 1
    };

    private static int forwardSteps[] = {
        0, 1, 1, 0, -1, 0, 0, -1
    };

    public static final int cornerSignX[] = {
        1, -1, -1, -1, 1, 1, -1, 1
    };

    public static final int cornerSignY[] = {
        -1, -1, -1, 1, 1, -1, 1, 1
    };

    public static final int tileOffsets[] = {
        0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 
        40, 20, 0, 40, 20, 40, 40, 40, 60, 0, 
        60, 20, 60, 40, 0, 60, 20, 60, 40, 60, 
        60, 60, 80, 0, 80, 20, 80, 40, 80, 60, 
        0, 80, 20, 80, 40, 80, 60, 80, 80, 80
    };

    /**
     * Four values per direction: the (x, y) offset for even ticks, then for odd ticks.
     */
    private static int shakeOffsets[] = {
        0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 
        1, 0, 0, -1, 0, 1
    };

    /**
     * Sine of 0 to 90 degrees in whole degrees, times 10000 and rounded, e.g. index 30 is 5000.
     */
    private static int sinTable[] = {
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 
        1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 
        3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 
        5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 
        6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 
        7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 
        8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 
        9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 
        9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 
        10000
    };

    /**
     * String-keyed values shared across the game; layoutRichText looks up sprite markup keys here.
     */
    private static Hashtable globalValues = new Hashtable();

    /**
     * Fill colour first, then the four outline colours from outside in, as drawFrame uses them.
     */
    private static int frameColors[] = {
        16373143, 12612645, 14853212, 14922598, 15254928
    };

    /**
     * Packets keyed by packKey(kind, typeId); sendUnitInfoRequest replays them and removePacketsOf
     * filters them by kind.
     */
    public static Hashtable pendingPackets = new Hashtable();

    /**
     * Deflate length tables indexed by symbol - 257, giving the base length and the number of
     * extra bits.
     */
    private static final int lengthExtraBits[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 
        1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
        4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 
        99
    };

    private static final int lengthBase[] = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 
        15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 
        67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 
        0
    };

    /**
     * Deflate distance tables indexed by distance code, giving the extra-bit count and base
     * distance.
     */
    private static final int distanceExtraBits[] = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 
        4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 
        9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    private static final int distanceBase[] = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 
        33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 
        1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };

    /**
     * The order in which the deflate format sends the code-length code lengths.
     */
    private static final int codeLengthOrder[] = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 
        11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    /**
     * Inflater cursor: gzipPos is the next byte index, gzipBitBuffer the current byte, and
     * gzipBitCount how many of its bits are used.
     */
    private static int gzipPos;

    private static int gzipBitBuffer;

    private static int gzipBitCount;

    /**
     * Shared by randomInt, seeded from the clock when the class loads.
     */
    public static Random random = new Random(System.currentTimeMillis());

}
