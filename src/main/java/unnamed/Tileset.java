/*
 * Reads one map from a stream into public fields: id, name, pixel size, exit records, a byte grid
 * of cells, and three layers of sorted three-field entries. The grid's cell size comes from the
 * context and depends on the grid type, so its row and column counts follow from the map's pixel
 * size. Any unexpected tag or grid type throws IllegalArgumentException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parsed from a stream in fixed order: header, exit table, a block tagged 4, a grid of byte rows,
 * then three tagged layers.
 */
public final class Tileset {

	public AppContext context;

	public int mapId;

	public String name;

	public int width;

	public int height;

	public short[] exitIds;

	public short[] exitX;

	public short[] exitY;

	private int[] exitFlags;

	public String[] exitNames;

	private short[] exitOffsetX;
	private short[] exitOffsetY;

	/**
	 * Holds 0 or 1, copied from the grid type byte.
	 */
	public int layout;

	/**
	 * Holds one byte per cell, indexed by row, then column.
	 */
	public byte[][] rows;

	/**
	 * Set only by grid type 1; otherwise left as they were.
	 */
	public int seed;
	public int baseLayer;

	/**
	 * Each holds four rows of equal length: the three fields of every entry after sorting, then a
	 * zeroed row.
	 */
	public short[][] frontLayer;
	public short[][] midLayer;
	public short[][] backLayer;

	/**
	 * Frame is stored plus one so a packed value with frame bits of zero means no tile; transform
	 * takes bits 5-6 if kept under 4. Example: layer 3, frame 0, transform 1 gives 384 | 32 | 1 = 417.
	 */
	public static int pack(int layer, int frame, int transform) { return (layer << 7) | (transform << 5) | (frame + 1); }

	public Tileset(AppContext ctx) { this.context = ctx; }

	public final void load(DataInputStream in) throws IOException {

		this.mapId = in.readByte();
		this.name = GameUtil.readUtf(in);
		this.width = in.readShort();
		this.height = in.readShort();

		// Count is read unsigned, so an exit table holds 0 to 255 entries.
		int n = in.readByte() & 0xFF;
		this.exitIds = new short[n];
		this.exitX = new short[n];
		this.exitY = new short[n];
		this.exitFlags = new int[n];
		this.exitNames = new String[n];
		this.exitOffsetX = new short[n];
		this.exitOffsetY = new short[n];

		for (int j = 0; j < n; j++) {

			this.exitIds[j] = in.readShort();
			this.exitX[j] = in.readShort();
			this.exitY[j] = in.readShort();
			this.exitFlags[j] = in.readInt();
			this.exitNames[j] = GameUtil.readUtf(in);
			this.exitOffsetX[j] = in.readShort();
			this.exitOffsetY[j] = in.readShort();
		}

		if (in.readByte() != 4) throw new IllegalArgumentException();

		byte gridType;
		if ((gridType = in.readByte()) == 0) {

			this.layout = 0;

			// Uses integer division: a width of 176 with 16-pixel cells gives 11 columns.
			int columns = this.width / this.context.tileWidth;
			int rowCount = this.height / this.context.tileHeight;

			this.rows = new byte[rowCount][columns];
			for (int j = 0; j < rowCount; j++) in.readFully(this.rows[j]);

		} else if (gridType == 1) {

			this.layout = 1;

			this.seed = in.readInt();
			this.baseLayer = in.readByte();

			int columns = this.width / this.context.altTileWidth;
			int rowCount = this.height / this.context.altTileHeight;

			this.rows = new byte[rowCount][columns];
			for (int j = 0; j < rowCount; j++) in.readFully(this.rows[j]);

		} else {
			throw new IllegalArgumentException();
		}

		for (int layer = 0; layer < 3; layer++) {

			byte tag = in.readByte();
			// Each layer starts with tag 2 and one ignored byte.
			in.skipBytes(1); 

			if (tag != 2) throw new IllegalArgumentException();
			short[][] data = Tileset.readSortedEntries(in);
			if (layer == 0) this.frontLayer = data; else if (layer == 1) this.midLayer = data; else this.backLayer = data;
		}
	}

	private static short[][] readSortedEntries(DataInputStream in) throws IOException {

		// A negative count makes the array allocation throw.
		short n = in.readShort();
		short[][] entries = new short[n][3];

		for (int j = 0; j < n; j++) {

			entries[j][0] = in.readShort();
			entries[j][1] = in.readShort();
			entries[j][2] = in.readShort();
		}

		// Sorts by the third field, then the second, both ascending: (7,2,5), (3,9,1), (4,1,5)
		// become (3,9,1), (4,1,5), (7,2,5).
		for (int i = 0; i < n - 1; i++) {
			for (int j = i + 1; j < n; j++) {

				if (entries[i][2] > entries[j][2] || (entries[i][2] == entries[j][2] && entries[i][1] > entries[j][1])) {

					short[] t = entries[i];
					entries[i] = entries[j];
					entries[j] = t;
				}
			}
		}

		// Transposed so row k holds field k of each entry; row 3 stays at zero.
		short[][] result = new short[4][n];

		for (int j = 0; j < n; j++) {

			result[0][j] = entries[j][0];
			result[1][j] = entries[j][1];
			result[2][j] = entries[j][2];
			result[3][j] = 0;
		}

		return result;
	}
}
