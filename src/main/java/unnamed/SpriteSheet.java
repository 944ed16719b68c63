/*
 * Loads a sprite set from a stream in one of two layouts and draws its frames with Graphics. A
 * three-byte tag picks the layout: the prebuilt one decodes whole images plus a table of
 * rectangles, while the indexed one reads palettes and per-frame palette indices, and the
 * constructor turns every palette and frame pair into an RGB image. drawFrame shifts coordinates
 * for the requested anchor, draws untransformed frames directly and caches transformed copies by
 * transform and frame. brighten, darken, applyMask and grayscale only record a color mode that
 * buildFrame applies to a palette copy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private static final byte[] pieTag = new byte[]
    {
        80, 73, 69
    };
    private static final byte[] pimTag = new byte[]
    {
        80, 73, 77
    };
    private static final byte[] pjpTag = new byte[]
    {
        80, 74, 80
    };
    private Image[] images;
    /**
     * For indexed sheets, one int per frame with flag bits at 28-30, an extra byte at 20-27, width
     * at 10-19 and height at 0-9; for prebuilt sheets, two ints per entry, x<<16|y then
     * width<<16|height.
     */
    private int[] frameInfo;
    private int[][] palettes;
    /**
     * Per-frame indices, one or two bytes per pixel as bytesPerIndex says; released once the
     * constructor has built the frames.
     */
    private byte[][] pixelIndices;
    private boolean prebuilt;
    private byte colorMode;
    private int colorParam;
    private int bytesPerIndex = 1;
    /**
     * Built images in palette-major order, at pal * frameCount + frame.
     */
    private Object[] frames;
    /**
     * Created on the first transformed draw and keyed by transform<<24|frame; no code removes
     * entries.
     */
    private Hashtable cache;
    private int[] frameTimings;

    public SpriteSheet(InputStream in)
    {
        readData(new DataInputStream(in));
        
        if(prebuilt)
        {
            return;
        }
        else
        {
            // With 2 palettes and 3 frames the array has 6 slots, and frame 2 of palette 1 lands
            // at 1*3+2 = 5.
            frames = new Object[palettes.length * pixelIndices.length];
            for(int pal = 0; pal < palettes.length; pal++)
            {
                for(int frame = 0; frame < pixelIndices.length; frame++)
                {
                    frames[pal * pixelIndices.length + frame] = buildFrame(pal, frame);
                }
            }
            // The index bytes and colors are dropped once images exist, but palettes is replaced
            // by an array of equal length so getFrameCount can still multiply by it.
            pixelIndices = null;
            palettes = new int[palettes.length][];
        }
    }

    public final boolean isPrebuilt()
    {
        return prebuilt;
    }

    public final Image[] getImages()
    {
        return images;
    }

    public final int[] getFrameInfo()
    {
        return frameInfo;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor)
    {
        Object frameImage = frames[frame];
        // The modulo recovers the frame within its palette: with 3 frames, slot 5 reads
        // frameInfo[2].
        int baseIdx = frame % frameInfo.length;
        int width = frameInfo[baseIdx] >> 10 & 1023;
        int height = frameInfo[baseIdx] & 1023;
        // Transform values from 4 up swap width and height, so their anchor offsets use the
        // swapped sizes.
        if(transform < 4)
        {
            if((anchor & Graphics.HCENTER) > 0)
            {
                // A 48-pixel-wide frame centered at x = 100 is drawn from x = 76.
                x -= width / 2;
            }
            else if((anchor & Graphics.RIGHT) > 0)
            {
                x -= width;
            }
            if((anchor & Graphics.VCENTER) > 0)
            {
                y -= height / 2;
            }
            else if((anchor & Graphics.BOTTOM) > 0)
            {
                y -= height;
            }
        }
        else
        {
            if((anchor & Graphics.HCENTER) > 0)
            {
                x -= height / 2;
            }
            else if((anchor & Graphics.RIGHT) > 0)
            {
                x -= height;
            }
            if((anchor & Graphics.VCENTER) > 0)
            {
                y -= width / 2;
            }
            else if((anchor & Graphics.BOTTOM) > 0)
            {
                y -= width;
            }
        }
        if(transform == 0)
        {
            // Drawn at TOP|LEFT, because the offsets above already applied the requested anchor.
            g.drawImage((Image)frameImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            if(cache == null)
            {
                cache = new Hashtable();
            }
            // Frame indexes below 2^24 keep the key distinct from the transform bits.
            Integer key = new Integer(transform << 24 | frame);
            Image img;
            if((img = (Image)cache.get(key)) == null)
            {
                // Each transformed copy is cut from the untransformed image once and reused by
                // later draws.
                cache.put(key, img = Image.createImage((Image)frameImage, 0, 0, width, height, transform));
            }
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private Object buildFrame(int palIdx, int frameIdx)
    {
        GameConfig.frameBuildCount++;
        int width = frameInfo[frameIdx] >> 10 & 1023;
        int height = frameInfo[frameIdx] & 1023;
        int[] pixels = new int[width * height];
        int[] pal = palettes[palIdx];
        byte[] indices = pixelIndices[frameIdx];
        // Each mode writes into a copy, leaving palettes unchanged. Brighten with amount 10 adds
        // 30 to red, green and blue, clamped at 255 by packArgb; darken subtracts the same and
        // clamps at 0.
        if(colorMode != 0)
        {
            int[] original = pal;
            pal = new int[original.length];
            for(int idx = 0; idx < pal.length; idx++)
            {
                switch(colorMode)
                {
                    case 1:
                    {
                        int[] argb = unpackArgb(original[idx]);
                        argb[1] += colorParam * 3;
                        argb[2] += colorParam * 3;
                        argb[3] += colorParam * 3;
                        pal[idx] = packArgb(argb[0], argb[1], argb[2], argb[3]);
                        break;
                    }
                    case 2:
                    {
                        int[] argb = unpackArgb(original[idx]);
                        argb[1] -= colorParam * 3;
                        argb[2] -= colorParam * 3;
                        argb[3] -= colorParam * 3;
                        pal[idx] = packArgb(argb[0], argb[1], argb[2], argb[3]);
                        break;
                    }
                    case 3:
                        pal[idx] = original[idx] | colorParam;
                        break;
                    case 4:
                        // Every entry equal to colorParam becomes 0, which has alpha 0 and so
                        // draws transparent.
                        if(original[idx] == colorParam)
                        {
                            pal[idx] = 0;
                        }
                        else
                        {
                            pal[idx] = original[idx];
                        }
                        break;
                    case 5:
                    {
                        int[] argb = unpackArgb(original[idx]);
                        // Weighted sum per thousand: red 200, green 100 and blue 50 give 59 + 58 +
                        // 5 = 122 for all three channels, and alpha is kept.
                        int gray = argb[1] * 299 / 1000 + argb[2] * 587 / 1000 + argb[3] * 114 / 1000;
                        argb[1] = gray;
                        argb[2] = gray;
                        argb[3] = gray;
                        pal[idx] = packArgb(argb[0], argb[1], argb[2], argb[3]);
                        break;
                    }
                }
            }
            colorMode = 0;
        }
        int idx = 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                // Two-byte indices are big-endian pairs at offset idx*2, so bytes 0x01 0x02 select
                // palette entry 258.
                if(bytesPerIndex == 1)
                {
                    pixels[idx] = pal[indices[idx] & 255];
                    idx++;
                }
                else
                {
                    pixels[idx] = pal[(indices[idx << 1] & 255) << 8 | indices[(idx << 1) + 1] & 255];
                    idx++;
                }
            }
        }
        // The final true makes createRGBImage keep each pixel's alpha.
        return Image.createRGBImage(pixels, width, height, true);
    }

    private void readData(DataInputStream src)
    {
        try
        {
            byte[] tag = new byte[3];
            src.readFully(tag);
            // Only the third tag byte is compared with pimTag, and below only the second with
            // pjpTag; the remaining tag bytes are not checked.
            if(tag[2] == SpriteSheet.pimTag[2])
            {
                int count;
                prebuilt = true;
                // The rectangle table is preceded by its stored length as an unsigned short, and
                // its bytes pass through GameUtil.gunzip before parsing.
                byte[] compressed = new byte[count = src.readUnsignedShort()];
                src.readFully(compressed);
                compressed = GameUtil.gunzip(compressed);
                DataInputStream gzSrc = new DataInputStream(new ByteArrayInputStream(compressed));
                int entryCount = gzSrc.readUnsignedByte();
                frameInfo = new int[entryCount << 1];
                for(int idx = 0; idx < entryCount; idx++)
                {
                    int x = gzSrc.readUnsignedShort();
                    int y = gzSrc.readUnsignedShort();
                    int width = gzSrc.readUnsignedByte();
                    int height = gzSrc.readUnsignedByte();
                    frameInfo[idx << 1] = x << 16 | y;
                    frameInfo[(idx << 1) + 1] = width << 16 | height;
                }
                gzSrc.close();
                count = src.readByte() & 255;
                byte[] sharedHeader = new byte[src.readShort() & 65535];
                src.readFully(sharedHeader);
                images = new Image[count];
                for(int idx = 0; idx < count; idx++)
                {
                    int imageSize = src.readShort() & 65535;
                    byte[] imageData = new byte[sharedHeader.length + imageSize];
                    // Each image is reassembled as its first 33 bytes, then the shared header,
                    // then the remaining imageSize - 33 bytes, so the buffer holds imageSize plus
                    // the header length.
                    src.readFully(imageData, 0, 33);
                    System.arraycopy(sharedHeader, 0, imageData, 33, sharedHeader.length);
                    src.readFully(imageData, 33 + sharedHeader.length, imageSize - 33);
                    images[idx] = Image.createImage(imageData, 0, imageData.length);
                }
            }
            else
            {
                prebuilt = false;
                if(tag[1] == SpriteSheet.pjpTag[1])
                {
                    bytesPerIndex = 2;
                }
                else
                {
                    bytesPerIndex = 1;
                }
                // Counts are unsigned bytes, so at most 255 palettes and 255 frames.
                int palCount = src.readByte() & 255;
                palettes = new int[palCount][];
                for(int idx = 0; idx < palCount; idx++)
                {
                    palettes[idx] = readIntArray(src);
                }
                int frameCount = src.readByte() & 255;
                frameInfo = new int[frameCount];
                pixelIndices = new byte[frameCount][];
                frameTimings = new int[frameCount];
                for(int frame = 0; frame < frameCount; frame++)
                {
                    int dataSize = src.readInt() - 6;
                    byte[] format = new byte[4];
                    src.readFully(format);
                    byte flagByte = src.readByte();
                    byte extraByte = src.readByte();
                    short frameWidth = src.readShort();
                    short frameHeight = src.readShort();
                    int timing = 0;
                    // The timing int is present only when the marker byte is 1; otherwise the
                    // frame's timing stays 0.
                    if(src.readByte() == 1)
                    {
                        timing = src.readInt();
                    }
                    byte[] pixelData = new byte[dataSize];
                    src.readFully(pixelData);
                    // When the second format byte is 65 the pixel data passes through
                    // GameUtil.gunzip before being kept.
                    if(format[1] == 65)
                    {
                        pixelData = GameUtil.gunzip(pixelData);
                    }
                    pixelIndices[frame] = pixelData;
                    // Width 48 and height 32 with zero flag and extra bytes pack to 48<<10|32 =
                    // 49184, which getFrameWidth reads back as 49184>>10&1023 = 48.
                    frameInfo[frame] = (flagByte & 7) << 28 | (extraByte & 255) << 20 | (frameWidth & 1023) << 10 | frameHeight & 1023;
                    frameTimings[frame] = timing;
                }
            }
        }
        catch(Throwable thrown)
        {
            // Checked exceptions such as IOException leave the constructor unwrapped; rethrow
            // itself always throws, and the leading throw only satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    public final int getFrameWidth(int frame)
    {
        // Wrapping by frameInfo.length lets indexes into frames, which span all palettes, be
        // passed directly.
        frame %= frameInfo.length;
        return frameInfo[frame] >> 10 & 1023;
    }

    public final int getFrameHeight(int frame)
    {
        frame %= frameInfo.length;
        return frameInfo[frame] & 1023;
    }

    public final int getFrameCount()
    {
        // A prebuilt sheet has no palettes and two info ints per frame.
        return prebuilt ? frameInfo.length >> 1 : frameInfo.length * palettes.length;
    }

    private static int[] readIntArray(DataInputStream src) throws IOException
    {
        int[] result = new int[src.readInt()];
        // Four bytes after the element count are skipped before the ints begin.
        src.skip(4L);
        for(int idx = 0; idx < result.length; idx++)
        {
            result[idx] = src.readInt();
        }
        return result;
    }

    private static final int packArgb(int alpha, int red, int green, int blue)
    {
        // Each channel is clamped to 0..255 before packing, so brightening past white stays at
        // 255.
        if(alpha > 255)
        {
            alpha = 255;
        }
        if(alpha < 0)
        {
            alpha = 0;
        }
        if(red > 255)
        {
            red = 255;
        }
        if(green > 255)
        {
            green = 255;
        }
        if(blue > 255)
        {
            blue = 255;
        }
        if(red < 0)
        {
            red = 0;
        }
        if(green < 0)
        {
            green = 0;
        }
        if(blue < 0)
        {
            blue = 0;
        }
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static final int[] unpackArgb(int color)
    {
        // The unsigned shift keeps alpha in 0..255: 0xFF102030 unpacks to 255, 16, 32, 48.
        return new int[]
        {
            color >>> 24, color >> 16 & 255, color >> 8 & 255, color & 255
        };
    }

    public final void brighten(int amount)
    {
        colorMode = 1;
        colorParam = amount;
    }

    public final void darken(int amount)
    {
        colorMode = 2;
        colorParam = amount;
    }

    public final void applyMask(int mask)
    {
        colorMode = 3;
        colorParam = mask;
    }

    public final void grayscale()
    {
        colorMode = 5;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Erasure makes the cast to T a no-op, so the original throwable propagates unchanged.
        throw (T)thrown;
    }
}
