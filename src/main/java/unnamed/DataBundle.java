/*
 * Decodes a packed animation bundle from a byte array and draws its entries through a table of
 * sprites. The constructor reads a part table, a group table and a name list; each part entry is a
 * packed int giving sprite slot, frame, transform and signed offset, and each group is a run of
 * cells that each place one part for a span of positions. Sprites are either passed in or attached
 * later by name through bindSprite, and the bounds cache exists only after one of those sets
 * ready. paintGroup picks the cell covering a position and calls paint, the override variants swap
 * sprites or frames per slot, and computeBounds unions part extents per group and caches them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DataBundle
{

	/**
	 * Any value other than 0 or 1 makes paint, the override paint and computeBounds skip every
	 * part entry.
	 */
	private byte format = 0;
	public Sprite[] sprites;
	/**
	 * Flat list of all part entries; partStart holds each part's offset into it and partCount its
	 * unsigned length, so one part holds at most 255 entries.
	 */
	private int[] partData;
	private short[] partStart;
	private byte[] partCount;
	/**
	 * Cells of all groups, indexed through groupStart and groupCount in the same way as the part
	 * arrays.
	 */
	private int[] cellData;
	public short[] groupStart;
	private byte[] groupCount;
	public String[] names;
	public boolean ready;
	/**
	 * Stays null until ready becomes true; computeBounds reads it without a check.
	 */
	private int[][] boundsCache = null;

	public DataBundle(Sprite[] sprites, byte[] data)
	{
		this.sprites = sprites;
		try
		{
			// the top two bits of the first byte select the part packing format
			format = (byte)((data[0] >> 6) & 0x03);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			// The low 14 bits give the part count; the top two bits of this short are the format
			// already taken from data[0].
			partStart = new short[stream.readShort() & 0x3FFF];
			partCount = new byte[partStart.length];
			partData = readOffsets(stream, partStart, partCount);
			// One unsigned byte gives the group count, so at most 255 groups.
			groupStart = new short[stream.readByte() & 0xFF];
			groupCount = new byte[groupStart.length];
			cellData = readOffsets(stream, groupStart, groupCount);
			names = readStrings(stream);
			// With no array given, one empty slot per name is made for bindSprite; a given array
			// is taken as complete without checking its entries.
			if (this.sprites == null)
				this.sprites = new Sprite[names.length];
			else
				ready = true;
			if (ready)
				initCache();
		}
		catch (Exception e)
		{
			// On malformed data the bundle is left partly built and ready stays false.
			e.printStackTrace();
		}
	}

	public final void bindSprite(String name, Sprite sprite)
	{
		// Only the first matching name with an empty slot is filled, so duplicate names are filled
		// in order by repeated calls.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name) && sprites[i] == null)
			{
				sprites[i] = sprite;
				break;
			}
		// ready is set only once no slot is null; each later call rebuilds the cache and drops
		// stored bounds.
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] == null)
				return;
		ready = true;
		initCache();
	}

	private void initCache()
	{
		boundsCache = new int[groupStart.length][];
	}

	private static String[] readStrings(DataInputStream stream)
		throws IOException
	{
		String strings[] = new String[stream.readByte() & 0xff];
		for (int i = 0; i < strings.length; i++)
			strings[i] = GameUtil.readUtf(stream);

		return strings;
	}

	// reads per-entry int lists into one flat array, filling start offsets and counts
	private static int[] readOffsets(DataInputStream stream, short offs[], byte lengths[])
		throws IOException
	{
		// Each entry is a count byte followed by that many ints; for counts 2 and 3 the offsets
		// become 0 and 2 and the result holds five ints.
		int values[][] = new int[offs.length][];
		int totalCount = 0;
		int i;
		for (i = 0; i < offs.length; i++)
		{
			int valueCount = stream.readByte() & 0xff;
			offs[i] = (short)totalCount;
			lengths[i] = (byte)valueCount;
			values[i] = new int[valueCount];
			for (int k = 0; k < valueCount; k++)
				values[i][k] = stream.readInt();

			totalCount += valueCount;
		}

		int data[] = new int[totalCount];
		int valOffset = 0;
		for (i = 0; i < values.length; i++)
		{
			System.arraycopy(values[i], 0, data, valOffset, values[i].length);
			valOffset += values[i].length;
		}

		return data;
	}

	public final void paint(Graphics g, int key, int x, int y)
	{
		short offset = partStart[key];
		int l = partCount[key] & 0xff;
		for (int j = offset; j < offset + l; j++)
		{
			int val = partData[j];
			int sprite;
			int frame;
			int trans;
			int sX;
			int sY;
			if (format == 0)
			{
				// 3 bits sprite, 8 bits frame, 3 bits transform, two signed 9-bit offsets
				sprite = (val >> 29) & 7;
				frame = (val >> 21) & 0xff;
				trans = (val >> 18) & 7;
				sX = (val >> 9) & 0x1ff;
				sY = val & 0x1ff;
				// A 9-bit field above 255 is negative, e.g. 496 becomes -16.
				if (sX > 255)
					sX += -512;
				if (sY > 255)
					sY += -512;
			} else
			if (format == 1)
			{
				// 5 bits sprite, 8 bits frame, 3 bits transform, two signed 8-bit offsets
				sprite = (val >> 27) & 0x1f;
				frame = (val >> 19) & 0xff;
				trans = (val >> 16) & 7;
				sX = (val >> 8) & 0xff;
				sY = val & 0xff;
				if (sX > 127)
					sX += -256;
				if (sY > 127)
					sY += -256;
			} else
			{
				continue;
			}
			sprites[sprite].drawTransformed(g, frame, x + sX, y + sY, trans);
		}

	}

	public final void paintGroup(Graphics g, int key, int pos, int x, int y)
	{
		short offset = groupStart[key];
		int l = groupCount[key] & 0xff;
		int length = 0;
		// Cells cover consecutive position runs: with lengths 3 and 2, pos 0 to 2 use the first
		// cell and 3 to 4 the second; a pos past the total draws nothing.
		for (int j = offset; j < offset + l; j++)
		{
			// cell: 8 bits part key, two signed 10-bit offsets, 4 bits length
			int v = cellData[j];
			int len = v & 0xf;
			if (pos >= length && pos < length + len)
			{
				// The unsigned shift keeps the part key in 0 to 255.
				int partKey = v >>> 24;
				int x2 = (v >> 14) & 0x3ff;
				int y2 = (v >> 4) & 0x3ff;
				// A 10-bit field above 511 is negative, e.g. 1000 becomes -24.
				if (x2 > 511)
					x2 -= 1024;
				if (y2 > 511)
					y2 -= 1024;
				paint(g, partKey, x + x2, y + y2);
				break;
			}
			length += len;
		}

	}

	public final void paintWithOverrides(Graphics g, int key, int x, int y, int indices[][], Sprite sprites[])
	{
		short offset = partStart[key];
		int l = partCount[key] & 0xff;
		for (int j = offset; j < offset + l; j++)
		{
			int val = partData[j];
			int sprite;
			int frame;
			int trans;
			int offX;
			int offY;
			if (format == 0)
			{
				sprite = (val >> 29) & 7;
				frame = (val >> 21) & 0xff;
				trans = (val >> 18) & 7;
				offX = (val >> 9) & 0x1ff;
				offY = val & 0x1ff;
				if (offX > 255)
					offX += -512;
				if (offY > 255)
					offY += -512;
			} else
			if (format == 1)
			{
				sprite = (val >> 27) & 0x1f;
				frame = (val >> 19) & 0xff;
				trans = (val >> 16) & 7;
				offX = (val >> 8) & 0xff;
				offY = val & 0xff;
				if (offX > 127)
					offX += -256;
				if (offY > 127)
					offY += -256;
			} else
			{
				continue;
			}
			// A null row for a slot means the slot is drawn as in paint.
			if (indices[sprite] == null)
			{
				this.sprites[sprite].drawTransformed(g, frame, x + offX, y + offY, trans);
			} else
			{
				// high half picks a replacement sprite, low half shifts the frame; negative shift hides it
				Sprite s = this.sprites[sprite];
				int index = indices[sprite][frame];
				// The arithmetic shift keeps a negative high half negative, which keeps this
				// bundle's sprite; 0x00020001 draws slot 2 of the passed array at frame plus one.
				int or = index >> 16;
				short delta = (short)index;
				if (delta >= 0)
				{
					frame += delta;
					if (or >= 0)
						s = sprites[or];
					s.drawTransformed(g, frame, x + offX, y + offY, trans);
				}
			}
		}

	}

	public final void paintGroupWithOverrides(Graphics g, int key, int pos, int x, int y, int indices[][], Sprite sprites[])
	{
		short offset = groupStart[key];
		int l = groupCount[key] & 0xff;
		int length = 0;
		for (int j = offset; j < offset + l; j++)
		{
			int v = cellData[j];
			int len = v & 0xf;
			if (pos >= length && pos < length + len)
			{
				int partKey = v >>> 24;
				int x2 = (v >> 14) & 0x3ff;
				int y2 = (v >> 4) & 0x3ff;
				if (x2 > 511)
					x2 -= 1024;
				if (y2 > 511)
					y2 -= 1024;
				// Cell selection matches paintGroup; only the drawing call differs.
				paintWithOverrides(g, partKey, x + x2, y + y2, indices, sprites);
				break;
			}
			length += len;
		}

	}

	public final int getWidth(int key)
	{
		short offset = groupStart[key];
		int l = groupCount[key] & 0xff;
		int width = 0;
		for (int i = offset; i < offset + l; i++)
			width += cellData[i] & 0xf;

		return width;
	}

	public final int[] getBounds(int bounds[], int key)
	{
		// Copies into the caller's array, which needs room for four ints, so the cached rectangle
		// itself is not handed out.
		System.arraycopy(computeBounds(key), 0, bounds, 0, 4);
		return bounds;
	}

	public final int[] computeBounds(int key)
	{
		// Rectangles are x, y, width, height relative to the group origin.
		if (boundsCache[key] != null)
			return boundsCache[key];
		boundsCache[key] = new int[4];
		short offset = groupStart[key];
		int l = groupCount[key] & 0xff;
		for (int i = offset; i < offset + l; i++)
		{
			int v = cellData[i];
			int partKey = v >>> 24;
			short poff = partStart[partKey];
			int plen = partCount[partKey] & 0xff;
			int partBounds[] = new int[4];
			for (int j = poff; j < poff + plen; j++)
			{
				int val = partData[j];
				int sprite;
				int frame;
				int postX;
				int postY;
				if (format == 0)
				{
					sprite = (val >> 29) & 7;
					frame = (val >> 21) & 0xff;
					postX = (val >> 9) & 0x1ff;
					postY = val & 0x1ff;
					if (postX > 255)
						postX += -512;
					if (postY > 255)
						postY += -512;
				} else
				if (format == 1)
				{
					sprite = (val >> 27) & 0x1f;
					frame = (val >> 19) & 0xff;
					postX = (val >> 8) & 0xff;
					postY = val & 0xff;
					if (postX > 127)
						postX += -256;
					if (postY > 127)
						postY += -256;
				} else
				{
					continue;
				}
				// Transforms are not read here, so the untransformed frame size is used.
				int width = sprites[sprite].getFrameWidth(frame);
				int height = sprites[sprite].getFrameHeight(frame);
				// Zero width marks the rectangle as still empty.
				if (partBounds[2] == 0)
				{
					partBounds[0] = postX;
					partBounds[1] = postY;
					partBounds[2] = width;
					partBounds[3] = height;
				} else
				{
					int x1 = partBounds[0];
					int y1 = partBounds[1];
					partBounds[0] = partBounds[0] >= postX ? postX : partBounds[0];
					partBounds[1] = partBounds[1] >= postY ? postY : partBounds[1];
					// Union example: {0,0,10,10} with a 10x10 frame at (5,-4) gives right 15 and
					// bottom 10, so {0,-4,15,14}.
					int x2 = x1 + partBounds[2] <= postX + width ? postX + width : x1 + partBounds[2];
					int y2 = y1 + partBounds[3] <= postY + height ? postY + height : y1 + partBounds[3];
					partBounds[2] = x2 - partBounds[0];
					partBounds[3] = y2 - partBounds[1];
				}
			}

			int x2 = (v >> 14) & 0x3ff;
			int y2 = (v >> 4) & 0x3ff;
			if (x2 > 511)
				x2 -= 1024;
			if (y2 > 511)
				y2 -= 1024;
			// The part's rectangle is moved by the cell offset before merging into the group
			// total.
			partBounds[0] += x2;
			partBounds[1] += y2;
			GameUtil.unionRect(boundsCache[key], partBounds);
		}

		return boundsCache[key];
	}
}
