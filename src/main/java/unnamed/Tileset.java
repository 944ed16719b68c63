package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed from a stream in fixed order: header, frame table, a block tagged 4, a grid of byte rows,
 * then three tagged layers.
 */
public final class Tileset {

	public AppContext context;

	public int version;

	public String name;

	public int width;

	public int height;

	public short[] frameX;

	public short[] frameY;

	public short[] frameWidth;

	private int[] frameFlags;

	public String[] frameNames;

	private short[] frameOffsetX;
	private short[] frameOffsetY;

	public int layout;

	public byte[][] rows;

	public int gridStep;
	public int gridOffset;

	public short[][] frontLayer;
	public short[][] midLayer;
	public short[][] backLayer;

	/**
	 * Slot is stored plus one so a packed value with slot bits of zero means no slot; flags take
	 * bits 5-6 if kept under 4. Example: frame 3, slot 0, flags 1 gives 384 | 32 | 1 = 417.
	 */
	public static int pack(int frame, int slot, int flags) { return (frame << 7) | (flags << 5) | (slot + 1); }

	public Tileset(AppContext ctx) { this.context = ctx; }

	public final void load(DataInputStream in) throws IOException {

		this.version = in.readByte();
		this.name = GameUtil.readUtf(in);
		this.width = in.readShort();
		this.height = in.readShort();

		// Count is read unsigned, so a frame table holds 0 to 255 entries.
		int n = in.readByte() & 0xFF;
		this.frameX = new short[n];
		this.frameY = new short[n];
		this.frameWidth = new short[n];
		this.frameFlags = new int[n];
		this.frameNames = new String[n];
		this.frameOffsetX = new short[n];
		this.frameOffsetY = new short[n];

		for (int j = 0; j < n; j++) {

			this.frameX[j] = in.readShort();
			this.frameY[j] = in.readShort();
			this.frameWidth[j] = in.readShort();
			this.frameFlags[j] = in.readInt();
			this.frameNames[j] = GameUtil.readUtf(in);
			this.frameOffsetX[j] = in.readShort();
			this.frameOffsetY[j] = in.readShort();
		}

		byte blockType;
		// Any other block tag aborts the load with fields already half filled.
		if ((blockType = in.readByte()) != 4) throw new IllegalArgumentException();

		byte gridType;
		if ((gridType = in.readByte()) == 0) {

			this.layout = 0;

			// Integer division drops partial tiles; a width of 100 with tiles of 16 gives 6
			// columns, and the stream must hold exactly that many bytes per row.
			int uw = this.width / this.context.tileWidth;
			int uh = this.height / this.context.tileHeight;

			this.rows = new byte[uh][uw];
			for (int j = 0; j < uh; j++) in.readFully(this.rows[j]);

		} else if (gridType == 1) {

			this.layout = 1;

			this.gridStep = in.readInt();
			this.gridOffset = in.readByte();

			int uw = this.width / this.context.altTileWidth;
			int uh = this.height / this.context.altTileHeight;

			this.rows = new byte[uh][uw];
			for (int j = 0; j < uh; j++) in.readFully(this.rows[j]);

		} else {
			throw new IllegalArgumentException();
		}

		for (int layer = 0; layer < 3; layer++) {

			byte tag = in.readByte();
			// One byte after each layer tag is read past unused.
			in.skipBytes(1); 

			if (tag != 2) throw new IllegalArgumentException();
			short[][] data = Tileset.readSortedEntries(in);
			if (layer == 0) this.frontLayer = data; else if (layer == 1) this.midLayer = data; else this.backLayer = data;
		}
	}

	/**
	 * Reads n triples and returns them column-wise as four arrays of length n, sorted by the third
	 * value, then the second; the fourth array starts all zero. A negative count throws when the
	 * array is allocated.
	 */
	private static short[][] readSortedEntries(DataInputStream in) throws IOException {

		short n = in.readShort();
		short[][] temp = new short[n][3];

		for (int j = 0; j < n; j++) {

			temp[j][0] = in.readShort();
			temp[j][1] = in.readShort();
			temp[j][2] = in.readShort();
		}

		// Selection-style swap sort, quadratic in n; not stable for triples equal in both keys.
		for (int x = 0; x < n - 1; x++) {
			for (int j = x + 1; j < n; j++) {

				if (temp[x][2] > temp[j][2] || (temp[x][2] == temp[j][2] && temp[x][1] > temp[j][1])) {

					short[] t = temp[x];
					temp[x] = temp[j];
					temp[j] = t;
				}
			}
		}

		short[][] result = new short[4][n];

		for (int j = 0; j < n; j++) {

			result[0][j] = temp[j][0];
			result[1][j] = temp[j][1];
			result[2][j] = temp[j][2];
			result[3][j] = 0;
		}

		return result;
	}
}
