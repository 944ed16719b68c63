package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A quest: a script run by its own CommandChannel, with the quest as the channel's host (the
 * channel's ownerKind 2), kept by id. The game_world script drives quests through GameWorld's
 * statics; the world calls tick once a frame.
 *
 * The quest script's functions in module 0 are its events: 0 start (run when the script is
 * loaded), 1 update (once a frame while running, with the event bits raised since the last frame
 * as its one argument), 2 values handed over by the world (apply), 5 end (run by end). Natives
 * 0x4000 to 0x4FFF in a quest script call function (id & 0xFFF) of the attached world script.
 */
public final class DeviceService {

	// quest id -> quest
	private static Hashtable quests = new Hashtable();

	// the game_world script's channel
	private static CommandChannel world;

	// event bits raised by signal since the last tick
	private static int pendingEvents;

	/**
	 * Global index -> Integer value. The quest's channel puts every global store here, so the
	 * values survive a reload of the script.
	 */
	public Hashtable globals = new Hashtable();

	/**
	 * 0 waiting for its script, 1 running, 2 finished. Only a running quest makes its NPCs
	 * selectable (WorldMap).
	 */
	public byte state;

	private int id;

	private CommandChannel vm;

	private DeviceService(int id) {
		this.id = id;
	}

	/**
	 * Finds the quest with this id; with create, a missing one is made (state 0, no script).
	 */
	public static DeviceService lookup(int id, boolean create) {
		// The quests lock guards both the map and pendingEvents.
		synchronized (quests) {
			DeviceService quest = (DeviceService) quests.get(new Integer(id));
			if (quest == null && create) {
				quest = new DeviceService(id);
				quests.put(new Integer(id), quest);
			}
			return quest;
		}
	}

	/**
	 * A new world starts with no quests.
	 */
	public static void attach(CommandChannel channel) {
		world = channel;
		// Each old quest's channel is released before the map is cleared, so no script from the
		// previous world keeps running.
		synchronized (quests) {
			Enumeration en = quests.elements();
			while (en.hasMoreElements()) ((DeviceService) en.nextElement()).release();
			quests.clear();
		}
		pendingEvents = 0;
	}

	/**
	 * Raises event bits for the running quests; they get them on the next tick, e.g. 2 when the
	 * player's move is sent, 32 when a screen script opens (on the worker thread too).
	 */
	public static void signal(int events) {
		synchronized (quests) {
			pendingEvents |= events;
		}
	}

	/**
	 * Runs the update event of every running quest with the bits raised since the last tick.
	 */
	public static void tick() {
		int events;
		// Quests are gathered under the map lock and run after it is released. A quest script that
		// calls back into lookup, signal or end therefore never runs while the map lock is held.
		Vector running = new Vector();
		synchronized (quests) {
			// Bits are read and cleared together, so a bit raised during this update goes to the
			// next tick.
			events = pendingEvents;
			pendingEvents = 0;
			Enumeration en = quests.elements();
			while (en.hasMoreElements()) {
				DeviceService quest = (DeviceService) en.nextElement();
				if (quest.state == 1 && quest.vm != null) running.addElement(quest);
			}
		}
		for (int i = 0; i < running.size(); i++) {
			CommandChannel channel = ((DeviceService) running.elementAt(i)).vm;
			synchronized (channel) {
				channel.callFunction(1, new int[] { events });
			}
		}
	}

	/**
	 * Loads the quest's script (gzip of an ETF file, like every script): the cached globals are
	 * put back, the quest runs and its start event is called. Bad data throws and leaves a
	 * script already running in place.
	 */
	public static void start(int id, byte[] data) throws IOException {
		DeviceService quest = lookup(id, true);
		CommandChannel channel = new CommandChannel(quest);
		channel.load(GameUtil.gunzip(data));
		channel.linkModules();
		// Released only after the new channel has loaded and linked. This order is what keeps a
		// running script in place when load throws.
		quest.release();
		Enumeration keys = quest.globals.keys();
		while (keys.hasMoreElements()) {
			Integer index = (Integer) keys.nextElement();
			// Globals go back before the start event, so event 0 sees them.
			channel.setValue(index.intValue(), ((Integer) quest.globals.get(index)).intValue());
		}
		// Set before the start event runs, so calls made during it find the quest running.
		quest.vm = channel;
		quest.state = 1;
		synchronized (channel) {
			channel.invoke(0);
		}
	}

	/**
	 * Loads the script as start does, then hands the three values to it.
	 */
	public static void startWithValues(int id, int first, int second, int third, byte[] data) throws IOException {
		start(id, data);
		handValues(id, first, second, third);
	}

	public static void handValues(int id, int first, int second, int third) {
		DeviceService quest;
		// Create is false here: values for an unknown id are dropped.
		if ((quest = lookup(id, false)) != null) quest.apply(new int[] { first, second, third });
	}

	public static void handValues(int id, int first, int second) {
		DeviceService quest;
		if ((quest = lookup(id, false)) != null) quest.apply(new int[] { first, second });
	}

	/**
	 * The world tells the quest something about an actor: its template id and unit id, handed to
	 * every running quest.
	 */
	public static void handValuesToAll(int templateId, int unitId) {
		Vector running = new Vector();
		synchronized (quests) {
			Enumeration en = quests.elements();
			while (en.hasMoreElements()) running.addElement(en.nextElement());
		}
		// apply itself skips quests that are not running.
		for (int i = 0; i < running.size(); i++) ((DeviceService) running.elementAt(i)).apply(new int[] { templateId, unitId });
	}

	/**
	 * Calls the quest script's function of that name and returns the string it gives back, or
	 * null without such a quest, script or string.
	 */
	public static String callForString(int id, String name) {
		DeviceService quest;
		if ((quest = lookup(id, false)) == null || quest.vm == null) return null;
		CommandChannel channel = quest.vm;
		synchronized (channel) {
			Object value = channel.resolve(channel.callByName(name, null));
			return value instanceof String ? (String) value : null;
		}
	}

	/**
	 * Ends the quest: its end event runs and the quest is dropped with its values.
	 */
	public static void end(int id) {
		DeviceService quest;
		synchronized (quests) {
			// Removal under the lock comes first, so a second end for the same id returns at once.
			if ((quest = (DeviceService) quests.remove(new Integer(id))) == null) return;
		}
		if (quest.vm != null && quest.state == 1) {
			CommandChannel channel = quest.vm;
			synchronized (channel) {
				channel.invoke(5);
			}
		}
		quest.release();
		// Marked 2 for anyone still holding the object.
		quest.state = 2;
	}

	/**
	 * Drops the finished quests.
	 */
	public static void dropFinished() {
		synchronized (quests) {
			Vector done = new Vector();
			Enumeration en = quests.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				if (((DeviceService) quests.get(key)).state == 2) done.addElement(key);
			}
			for (int i = 0; i < done.size(); i++) ((DeviceService) quests.remove(done.elementAt(i))).release();
		}
	}

	/**
	 * Hands the values to the running quest's event 2.
	 */
	public final void apply(int[] values) {
		if (this.state != 1 || this.vm == null) return;
		CommandChannel channel = this.vm;
		synchronized (channel) {
			channel.callFunction(2, values);
		}
	}

	public final byte getState() {
		return this.state;
	}

	/**
	 * Sets the state; a quest set to 2 gets no more events.
	 */
	public final void setState(byte value) {
		this.state = value;
	}

	/**
	 * Natives 0x4000 to 0x4FFF of the quest script: function (id & 0xFFF) of the world script,
	 * with the arguments; 0 without a world.
	 */
	public final int call(short function, int[] argv) {
		CommandChannel channel = world;
		if (channel == null) return 0;
		synchronized (channel) {
			// For example, native 0x4123 calls world function 0x123.
			return channel.callFunction(function & 0xFFF, argv);
		}
	}

	/**
	 * True when the quest's global of that index holds a value other than 0.
	 */
	public final boolean isGlobalSet(int index) {
		// An index never stored counts as unset.
		Integer value = (Integer) this.globals.get(new Integer(index));
		return value != null && value.intValue() != 0;
	}

	private void release() {
		if (this.vm != null) this.vm.release();
		// With vm null, tick and apply skip the quest.
		this.vm = null;
	}
}
