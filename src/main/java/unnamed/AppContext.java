package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map archive: a ResourcePack whose header int is the archive index. Besides the maps "/N.m"
 * it holds "/map.inf" (unsigned bytes: map flags, then tile width and height for grid type 0
 * and for grid type 1), "/tile.pip" with "/tile.ts", the terrain layers "/l0.ldf", "/l1.ldf", ...
 * each with its "/l<i>.ts", "/npc.anp" with the sheets it names, and "/npc.col".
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
		GameUtil.readUtf(in);
		this.index = in.readInt();
		in = new DataInputStream(new ByteArrayInputStream(getEntry("/map.inf")));
		this.mapFlags = in.readUnsignedByte();
		this.tileWidth = in.readUnsignedByte();
		this.tileHeight = in.readUnsignedByte();
		this.altTileWidth = in.readUnsignedByte();
		this.altTileHeight = in.readUnsignedByte();
		// Layers are numbered from 0 up to the first missing one.
		while (getEntry(new StringBuffer().append("/l").append(this.layerCount).append(".ldf").toString()) != null) {
			this.layerCount++;
		}
	}

	/**
	 * Flag bytes of each layer's tiles, by layer and frame, from the flags column of "/l<i>.ts".
	 */
	public final byte[][] loadLayerFlags() {
		byte[][] flags = new byte[this.layerCount][];
		for (int i = 0; i < this.layerCount; i++) {
			flags[i] = parseTileInfo(getEntry(new StringBuffer().append("/l").append(i).append(".ts").toString()))[1];
		}
		return flags;
	}

	/**
	 * "/npc.col": unsigned byte sprite count, then per sprite an unsigned byte shape count and per
	 * shape short x, y, width, height. Each shape becomes two ints, x << 16 | (y & 0xFFFF) and
	 * width << 16 | height.
	 */
	public final int[][] loadCollisionShapes() throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(getEntry("/npc.col")));
		int[][] shapes = new int[in.readUnsignedByte()][];
		for (int i = 0; i < shapes.length; i++) {
			shapes[i] = new int[in.readUnsignedByte() << 1];
			for (int j = 0; j < shapes[i].length; j += 2) {
				shapes[i][j] = in.readShort() << 16 | (in.readShort() & 0xFFFF);
				shapes[i][j + 1] = in.readShort() << 16 | (in.readShort() & 0xFFFF);
			}
		}
		return shapes;
	}

	/**
	 * Two bytes a tile, frame then flags, for at most 256 tiles: [0] holds the frames and [1] the
	 * flags (bit 0 blocks, bits 1-5 the minimap colour, bits 6-7 the transform).
	 */
	public static byte[][] parseTileInfo(byte[] data) {
		byte[][] info = new byte[2][256];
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
			Sprite sheet = new Sprite(GameWorld.mapArchive.getEntry(new StringBuffer().append("/").append(bundle.names[i]).toString()));
			sheet.source = bundle.names[i];
			bundle.bindSprite(bundle.names[i], sheet);
		}
		return bundle;
	}
}
