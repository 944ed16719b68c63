package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.tordetix.sanguo.SanguoMIDlet;

/**
 * The game's canvas and main loop, and the settings and shared objects the rest of the code reads.
 */
public final class GameConfig extends Canvas implements Runnable {
	public static Display display;

	public static GameConfig mainScreen;

	private boolean inputActive = true;// the server holds the keys (packet 189) and frees them (190)

	public static DataPacket currentPacket;// the packet the scripts and the world are handling

	public static int screenWidth;

	public static int screenHeight;

	public static int worldWidth;// the area weather particles wrap in: the screen

	public static int worldHeight;

	public static int stripWidth;// width of the one-row images GameUtil fills rectangles with

	public static int tickCount;// frames run so far

	public static int drawCalls;// sprite draws in the frame being painted

	public static int frameBuildCount;// sprite sheet frames built so far

	public static int outlineStyle = 1;// outlined text: 0 eight copies, 1 four, 2 a drop shadow

	public static Sprite spriteFont;// glyph sprite for sprite text and icon rows

	public static int textBase = 0;// first frame of sprite text: digits, '+', '-', '/', '(', ')'

	public static int iconBase = 15;// first frame of the icon rows

	public static int iconStride = 10;// frames an icon row style takes

	public static int attackRange = 48;// pixels: targets and exits this near can be acted on

	public static int interactRange = 32;// pixels: a nearer actor is highlighted

	public static int pathLimit = 160;// pixels: farther objects stay out of the target lists

	public static int maxFlagged = 20;// players drawn a frame; the rest are flagged

	public static int selectRange = 160;// pixels: a moving player drops a farther target

	public static int normalInterval = 500;// ms between position sends

	public static int fastInterval = 200;// ms between position sends in fast mode

	public static int fastWaitTime = 200;// ms before a forced position send

	public static int moveThreshold = 16;// pixels moved that call for a position send

	public static int moveTimeout = 3000;// ms after which a position is sent anyway

	public static int missileDelay = 1;// update ticks a new missile waits before it shows

	public static int missileLifetime = 2000;// ms a missile stays

	public static int maxSteps = 4;// widest sideways probe when walking into an obstacle

	public static int stepIncrement = 1;// probe widening a try

	public static int stepDistance = 24;// pixels a chase leads past its target; 0 turns leading off

	public static int walkStepRate = 50;// walking step per frame, per mille of speed times bonus

	public static boolean walkStepDirty;

	public static int idleThreshold = 30;// update ticks an actor idles before its speed is resent

	public static int netTimeout = 30000;// ms without news before a remote player is dropped

	public static int lookDistance = 100;// pixels to the point a turning actor faces

	public static int multiFrameCount = 2;// sequences that make an effect multi-frame

	public static int stage;

	public static boolean throttled;// the worker and network threads slow down while idle

	public static Logger resources;

	public static ResourcePack resourcePack;

	public static Hashtable cachedScripts;// names of scripts whose bytes are kept once loaded

	public static GameWorld gameWorld;

	public static ParticleEmitter activeEmitter;

	// Set by script natives 4865-4921 and 24705; nothing in the Java code reads them yet.
	public static int[] flags;

	public static Hashtable intKeys = new Hashtable();

	public static int viewX, viewY, viewW, viewH, scrollX, scrollY, zoom, pitch, yaw, roll, lightX, lightY, lightZ,
			fogNear, fogFar, fogColor, ambient, shadowDepth;

	public static SpriteAnimation[] animations;

	public static SpriteAnimation[] frameSheets;

	public static boolean sfxMuted;

	public static boolean hasOverlay;

	public static Object overlayTarget;

	public static int[] overlayCoords;

	public static int overlayX, overlayY, overlayOffsetX, overlayOffsetY;

	public static boolean overlayActive;

	public static int optionValue;

	public static int targetMode, markerX, markerY;// set by natives 21817 and 21829, read by nothing yet

	public static boolean autoMode;// set by native 21832, read by nothing yet

	public static int[] debugKeySequence = { 42, 35, 42, 35, 48, 35 };// * # * # 0 #

	public static int debugKeyIndex;

	public static boolean debugMode;

	private static int sessionKey;

	private long frameTime;

	public GameConfig(Display d) {
		display = d;
		mainScreen = this;
		setFullScreenMode(true);
		screenWidth = worldWidth = getWidth();
		screenHeight = worldHeight = getHeight();
		// The larger side, so one strip spans the screen in either orientation.
		stripWidth = Math.max(screenWidth, screenHeight);
		// The low 32 bits of the clock, which may be negative.
		sessionKey = (int) System.currentTimeMillis();
		cachedScripts = new Hashtable();
		try {
			resourcePack = new ResourcePack(GameUtil.readResourceBytes("res.pak"));// the bundled files
		} catch (IOException e) {
			// Without res.pak an empty pack is used, and Logger.read goes on to the jar.
			resourcePack = new ResourcePack();
		}
		// 10 record stores of up to 50000 bytes for downloaded files; the worker starts here
		resources = new Logger(new FileCacheStore((byte) 10, 50000, "res", true), resourcePack);
		// caption boxes: frame 13 the tail, 14 the corner
		WorldMap.defaultTileSet = new Sprite("textbox.png", 1, 15);
		// Loaded last, after the pack, the cache and the caption sprite exist.
		ScriptSession.loadScript("game_init_once", (byte) 0);
	}

	/**
	 * Tags the cached downloads: a new version of the application starts a fresh cache.
	 */
	public static String getVersionTag() {
		String version = SanguoMIDlet.instance.getAppProperty("MIDlet-Version");
		// A missing version gives the tag "".
		return version == null ? "" : version;
	}

	/**
	 * Sent with file requests; made once a run.
	 */
	public static int getSessionKey() {
		return sessionKey;
	}

	public final void run() {
		while (SanguoMIDlet.running) {
			long start = System.currentTimeMillis();
			try {
				// While input is held, every key reads as up for the frame, but keyState keeps
				// them for later.
				RequestTask.activeKeys = inputActive ? RequestTask.keyState : 0L;
				while (RequestTask.requestQueue.size() > 0) {
					currentPacket = (DataPacket) RequestTask.requestQueue.elementAt(0);
					RequestTask.requestQueue.removeElementAt(0);
					ScriptSession.dispatchEvents(currentPacket);
					if (gameWorld != null) {
						// Scripts have already read the packet, so it is rewound for the world to
						// read from the start.
						currentPacket.rewind();
						GameWorld.processMessage();
					}
				}
				ScriptSession.updateAll();
				if (gameWorld != null && GameWorld.isReady()) {
					GameWorld.updateCamera();
					GameWorld.updateWorld();
				}
				ResourceCache.dispatchQueued();
				ResourceCache.flushExpired();
				ParticleEmitter emitter = activeEmitter;
				if (emitter != null) {
					emitter.update();
				}
				tickCount++;
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				// A failing frame is logged and the loop goes on with the next one.
				e.printStackTrace();
			}
			frameTime = System.currentTimeMillis() - start;
			// about 15 frames a second; after 15 s without a key the other threads slow down
			try {
				// For example, a 20 ms frame sleeps 46 ms. A frame of 56 ms or more still sleeps
				// 10 ms.
				Thread.sleep(Math.max(10, 66 - frameTime));
			} catch (InterruptedException e) {
			}
			// Idle time includes the sleep; keyPressed sets it back to 0.
			RequestTask.idleTime += System.currentTimeMillis() - start;
			throttled = RequestTask.idleTime > 15000;
		}
	}

	protected final void paint(Graphics g) {
		RequestTask.graphics = g;
		// Counted afresh each paint for the debug line.
		drawCalls = 0;
		GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
		if (gameWorld != null) {
			GameWorld.render(g, 0, 0);
		}
		ParticleEmitter emitter = activeEmitter;
		if (emitter != null) {
			emitter.draw(g);
		}
		ScriptSession.paintAll(g);
		if (debugMode) {
			g.setColor(0xFFFFFF);
			g.drawString(new StringBuffer().append(frameTime).append("ms ").append(drawCalls).append(" draws ")
					.append(frameBuildCount).append(" frames ").append(Runtime.getRuntime().freeMemory() / 1024)
					.append("K").toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void handle(DataPacket packet) {
		// Any packet handed here holds the keys; only setActive(true) frees them.
		setActive(false);
	}

	public final void setActive(boolean active) {
		inputActive = active;
	}

	protected final void sizeChanged(int w, int h) {
		screenWidth = worldWidth = w;
		screenHeight = worldHeight = h;
		// Kept in step with the constructor's setup.
		stripWidth = Math.max(w, h);
	}

	protected final void keyPressed(int keyCode) {
		RequestTask.idleTime = 0L;
		RequestTask.pressKey(toKey(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		RequestTask.releaseKey(toKey(keyCode));
	}

	/**
	 * RequestTask takes 1 to 5 for up, down, left, right and fire, 21 and 22 for the soft keys,
	 * and digits, '#' and '*' as they are.
	 */
	private int toKey(int keyCode) {
		// Only negative codes are translated; positive codes such as digits and '#' pass through
		// unchanged.
		if (keyCode < 0) {
			int action = 0;
			try {
				// getGameAction may throw for a code it does not know; action then stays 0.
				action = getGameAction(keyCode);
			} catch (Exception e) {
			}
			switch (action) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			}
			// The soft keys are checked only when no game action matched.
			if (keyCode == -6) return 21;
			if (keyCode == -7) return 22;
		}
		return keyCode;
	}
}
