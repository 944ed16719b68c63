package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map archive: a ResourcePack whose header int is the archive index. Besides the maps "/N.m"
 * it holds "/tile.pip" with "/tile.ts", the terrain layers "/l0.ldf", "/l1.ldf", ... and
 * "/npc.anp" with the sheets it names.
 */
public final class AppContext extends ResourcePack {
	public int index;
	public int mapFlags;
	public int tileWidth;
	public int tileHeight;
	public int altTileWidth;
	public int altTileHeight;
	public int layerCount;

	public AppContext(byte[] data) throws IOException {
		super(data);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The header opens with a string that is read and dropped; the index int follows it.
		GameUtil.readUtf(in);
		this.index = in.readInt();
		// Nothing else holds map flags: map ids put the archive index above the map's 4 bits (mapSeed).
		this.mapFlags = this.index;
		byte[] sheet;
		// Tiles are the size of frame 0 of "/tile.pip" (grid type 0) or "/l0.ldf" (grid type 1).
		if ((sheet = getEntry("/tile.pip")) != null) {
			Sprite tiles = new Sprite(sheet);
			this.tileWidth = tiles.getFrameWidth(0);
			this.tileHeight = tiles.getFrameHeight(0);
		}
		// Layers are numbered from 0 up to the first missing one.
		while (getEntry(new StringBuffer().append("/l").append(this.layerCount).append(".ldf").toString()) != null) {
			this.layerCount++;
		}
		// With no layers, altTileWidth and altTileHeight stay 0.
		if (this.layerCount > 0) {
			Sprite tiles = new Sprite(getEntry("/l0.ldf"));
			this.altTileWidth = tiles.getFrameWidth(0);
			this.altTileHeight = tiles.getFrameHeight(0);
		}
	}

	/**
	 * Flag bytes by layer and frame (frames 0-30 fit the cell's five bits).
	 */
	public final byte[][] loadLayerFlags() {
		byte[] tile = parseTileInfo(getEntry("/tile.ts"))[1];
		// Each layer gets 31 entries, one for each frame a cell's five bits can name.
		byte[][] flags = new byte[this.layerCount][31];
		for (int i = 0; i < this.layerCount; i++) {
			// Nothing holds per-frame flags: all frames of terrain i take tile i's in "/tile.ts".
			for (int j = 0; j < 31; j++) flags[i][j] = tile[i];
		}
		return flags;
	}

	/**
	 * One shape a map object, by its group in the shared sheet that WorldMap has just read from
	 * this archive's "/npc.anp": x << 16 | (y & 0xFFFF), width << 16 | height.
	 */
	public final int[][] loadCollisionShapes() {
		DataBundle sheet = WorldMap.npcSheet;
		int[][] shapes = new int[sheet.groupStart.length][];
		for (int i = 0; i < shapes.length; i++) {
			// Nothing holds collision shapes: an object blocks its drawn bounds.
			int[] b = sheet.computeBounds(i);
			// Only y is masked, so a negative y does not spill into x. For example, bounds {10,
			// -4, 32, 48} pack to 10<<16 | 0xFFFC and 32<<16 | 48.
			shapes[i] = new int[] { b[0] << 16 | (b[1] & 0xFFFF), b[2] << 16 | b[3] };
		}
		return shapes;
	}

	/**
	 * Two bytes a tile, frame then flags, for at most 256 tiles: [0] holds the frames and [1] the
	 * flags (bit 0 blocks, bits 1-5 the minimap colour, bits 6-7 the transform).
	 */
	public static byte[][] parseTileInfo(byte[] data) {
		byte[][] info = new byte[2][256];
		// Stops at the last complete pair. A short file leaves the remaining tiles at 0, and an
		// odd trailing byte is ignored.
		for (int i = 0; i < 256 && (i << 1) + 1 < data.length; i++) {
			info[0][i] = data[i << 1];
			info[1][i] = data[(i << 1) + 1];
		}
		return info;
	}

	/**
	 * The shared sprite bundle of map objects; each sheet it names is read from the archive being
	 * loaded (GameWorld.mapArchive) under "/" + name.
	 */
	public static DataBundle parseNpcSheet(byte[] data) {
		DataBundle bundle = new DataBundle(null, data);
		for (int i = 0; i < bundle.names.length; i++) {
			// GameWorld.mapArchive must already be set to the archive being loaded before this
			// runs.
			Sprite sheet = new Sprite(GameWorld.mapArchive.getEntry(new StringBuffer().append("/").append(bundle.names[i]).toString()));
			sheet.source = bundle.names[i];
			bundle.bindSprite(bundle.names[i], sheet);
		}
		return bundle;
	}
}
