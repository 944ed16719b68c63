package unnamed;

import java.util.Hashtable;

/**
 * The resource manager (GameConfig.resources). read gives the bundled files: the ResourcePack (key
 * "/" + name), else the jar. load gives downloaded files first, from the worker while they wait
 * to be cached, then from the record-store cache, which falls back to read. A file found nowhere
 * is asked of the server (requestFile); GameUtil.handleChunkData assembles its chunks in
 * partialData, and the whole file goes through write.
 */
public final class Logger {

	/**
	 * The record-store cache of downloaded files.
	 */
	public CacheStore cache;

	private ResourcePack pack;

	Host worker;// scripts queue loads on it too (natives 4870-4872)

	// name -> Sprite, for sprites read as shared
	private Hashtable sprites = new Hashtable();

	public int receivedBytes;// bytes of file chunks received so far

	public int version;// read by script native 24889; nothing sets it yet

	public Hashtable partialData = new Hashtable();// name -> byte[] being assembled

	public Hashtable partialSizes = new Hashtable();// name -> Integer bytes assembled

	/**
	 * Loads the cache index and starts the worker thread (Host). The pack may be null.
	 */
	public Logger(CacheStore cache, ResourcePack pack) {
		this.cache = cache;
		this.pack = pack;
		// The index is loaded before the worker starts, so the worker sees it.
		cache.load();
		this.worker = new Host();
	}

	public final byte[] read(String name) {
		byte[] data = null;
		// Pack entries are keyed with a leading "/".
		if (this.pack != null) data = this.pack.getEntry(new StringBuffer().append("/").append(name).toString());
		if (data == null) data = GameUtil.readResourceBytes(name);
		return data;
	}

	/**
	 * A file still waiting in the worker to be cached comes first.
	 */
	public final byte[] load(String name) {
		// A file just downloaded is found here before the worker has written it to the cache.
		byte[] data = this.worker.getData(name);
		if (data == null) data = this.cache.get(name);
		return data;
	}

	/**
	 * A shared sprite is made once and then handed out again by name. Null when the file is
	 * missing.
	 */
	public final Sprite read(String name, boolean shared) {
		Sprite sprite;
		// A non-shared read always builds a new Sprite and leaves the map alone.
		if (shared && (sprite = (Sprite) this.sprites.get(name)) != null) return sprite;
		return this.makeSprite(name, this.read(name), shared);
	}

	public final Sprite load(String name, boolean shared) {
		Sprite sprite;
		if (shared && (sprite = (Sprite) this.sprites.get(name)) != null) return sprite;
		return this.makeSprite(name, this.load(name), shared);
	}

	private Sprite makeSprite(String name, byte[] data, boolean shared) {
		if (data == null) return null;
		Sprite sprite = new Sprite(data);
		sprite.source = name;
		// read and load share one map by name, so a shared read can return a sprite that load
		// made, and the other way round.
		if (shared) this.sprites.put(name, sprite);
		return sprite;
	}

	public final void flush(boolean force) {
		this.cache.save(force);
	}

	/**
	 * Queues a file for the worker: it is read locally, else asked of the server (packet 2381),
	 * and then goes through write.
	 */
	public static void requestFile(String name) {
		GameConfig.resources.worker.enqueue((byte) 101, name, null);
	}

	/**
	 * Takes a whole file. A downloaded one (revision 0 or more) is put in the cache; one read
	 * locally comes with -1. Scripts go to ScriptSession, bundles ResourceCache waits for to
	 * ResourceCache, and a sprite a bundle waits for is made by the worker and handed to
	 * ResourceCache; any other file stays for load.
	 */
	public static void write(String name, int revision, byte[] data) {
		Logger self = GameConfig.resources;
		// Revision -1 skips the cache. Either way the file is still handed on below.
		if (revision >= 0) self.worker.enqueueWithCallback((byte) 110, self.cache, name, data, revision);
		if (name.endsWith(".etf")) {
			// For example, "quest.etf" loads the script "quest".
			ScriptSession.loadScriptData(name.substring(0, name.length() - 4), data);
		} else if (ResourceCache.isBundleLoading(name)) {
			// Checks go in order: script, bundle, pending sprite. A file matching none is only
			// kept for load.
			ResourceCache.loadBundle(name, data);
		} else if (ResourceCache.isResourcePending(name)) {
			self.worker.enqueue((byte) 100, name, data);
		}
	}
}
