/*
 * Runs one background worker that carries out queued load and cache requests one at a time.
 * Callers add requests to pendingRequests through enqueue or enqueueWithCallback. Each pass of run
 * moves them, under both locks, into responsesById, sending kinds 110 and 111 to completedIds and
 * every other kind to activeQueue. Only the request at the head of activeQueue runs per pass, and
 * it stays there while it cannot run yet, so later requests wait behind it. Callers poll isDone
 * and collect values with takeResult, while callbacks in completedIds run in one batch once
 * GameWorld.cacheWritesEnabled is set.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.util.Hashtable;
import java.util.Vector;

public final class Host implements Runnable {
    /**
     * Source of request ids; each new request takes the next counter value from it.
     */
    private GameUtil idSource = new GameUtil();
    /**
     * Requests added by callers and not yet taken in by the worker, guarded by their own lock.
     */
    private Vector pendingRequests = new Vector();
    /**
     * Ids waiting to run, in order; only the first element is executed on each pass.
     */
    private Vector activeQueue = new Vector();
    /**
     * Every request the worker has taken in, by id. Kinds 100, 101, 110 and 111 are removed again
     * when they finish, and takeResult removes any entry it is asked for.
     */
    private Hashtable responsesById = new Hashtable();
    /**
     * Ids of 110 and 111 requests waiting for dispatchCallbacks.
     */
    private Vector completedIds = new Vector();
    /**
     * Maps the label of each 110 request to its id, for getData.
     */
    private Hashtable idByKey = new Hashtable();
    /**
     * Incoming packets shared by all instances; the worker takes at most one from the front on
     * each pass.
     */
    public static Vector eventQueue = new Vector();
    /**
     * Set while case 6 builds the map archive; case 7 will not load the map while it is set.
     */
    private boolean busy = false;

    /**
     * The worker thread starts here, so requests can be queued as soon as the object exists; it
     * stops once SanguoMIDlet.running turns false.
     */
    public Host() {
        new Thread(this).start();
    }

    /**
     * Runs any completed callbacks before emptying the tables, so their puts and saves are not
     * dropped. pendingRequests is left alone, so requests not yet taken in by the worker survive
     * and are processed later.
     */
    public final void clear() {
        synchronized (this.activeQueue) {
            this.dispatchCallbacks();
            this.activeQueue.removeAllElements();
            this.completedIds.removeAllElements();
            this.idByKey.clear();
            this.responsesById.clear();
        }
    }

    /**
     * Returns the data held by a 110 request for the given label, or null when no such request is
     * waiting.
     */
    public final byte[] getData(String key) {
        Integer id;
        if ((id = (Integer) this.idByKey.get(key)) != null) {
            SlotInfo req;
            // The callback run removes the request before the key is cleared.
            if ((req = (SlotInfo) this.responsesById.get(id)) != null) return req.data;
        }
        return null;
    }

    /**
     * Queues a request that carries a callback and returns no id. A 110 request is entered in
     * idByKey and responsesById at once, so getData can return its data before the worker has
     * moved it. The argument is passed to put, or for 111 compared with 1.
     */
    public final void enqueueWithCallback(byte type, CacheStore callback, String label, byte[] data, int argument) {
        synchronized (this.pendingRequests) {
            SlotInfo req;
            req = new SlotInfo();
            req.id = this.idSource.nextCounter();
            req.kind = type;
            req.done = false;
            req.label = label;
            req.data = data;
            req.callback = callback;
            req.argument = argument;
            this.pendingRequests.addElement(req);
            if (req.kind == 110) {
                this.idByKey.put(req.label, new Integer(req.id));
                this.responsesById.put(new Integer(req.id), req);
            }
        }
    }

    /**
     * Queues a request and returns its id for isDone and takeResult. Only kind 100 keeps the given
     * data; for the other kinds the worker fills in data or sprite when it runs.
     */
    public final int enqueue(byte type, String label, byte[] data) {
        synchronized (this.pendingRequests) {
            SlotInfo req;
            req = new SlotInfo();
            req.id = this.idSource.nextCounter();
            req.kind = type;
            req.done = false;
            req.label = label;
            req.data = null;
            req.sprite = null;
            req.callback = null;
            switch (type) {
                case 100:
                    req.data = data;
                    break;
                default:
                    break;
            }
            this.pendingRequests.addElement(req);
            return req.id;
        }
    }

    /**
     * For an id of 0 or more, returns the request's done flag, or false when the worker has not
     * yet taken it in or its entry has been removed. An id of -2 asks whether every callback
     * request has been dispatched. Any other negative id gives false.
     */
    public final boolean isDone(int reqId) {
        if (reqId >= 0) {
            SlotInfo req;
            if ((req = (SlotInfo) this.responsesById.get(new Integer(reqId))) != null) {
                return req.done;
            }
        } else if (reqId == -2) {
            // Queued callbacks are looked for first: the worker moves them to completedIds under
            // the same lock.
            synchronized (this.pendingRequests) {
                for (int i = 0; i < this.pendingRequests.size(); i++) {
                    int kind = ((SlotInfo) this.pendingRequests.elementAt(i)).kind;
                    if (kind == 110 || kind == 111) {
                        return false;
                    }
                }
            }
            if (this.completedIds.size() > 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the request and returns its data for kind 0, or its sprite for kinds 1 and 2. Any
     * other kind is removed and null is returned. A second call for the same id returns null.
     */
    public final Object takeResult(int reqId) {
        SlotInfo req;
        if ((req = (SlotInfo) this.responsesById.get(new Integer(reqId))) != null) {
            this.responsesById.remove(new Integer(reqId));
            switch (req.kind) {
                case 0:
                    return req.data;
                case 1:
                case 2:
                    return req.sprite;
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public void run() {
        // When throttled, two passes out of three only sleep 80 ms: the count goes from 0 to 1 to
        // 2 with a sleep each time, and the third pass resets it and does the work.
        int throttleTicks = 0;
        while (SanguoMIDlet.running) {
            if (GameConfig.throttled) {
                if (throttleTicks < 2) {
                    throttleTicks++;
                    try {
                        Thread.sleep(80);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                throttleTicks = 0;
            }

            try {
                // At most one packet is handled per pass; packets of any type other than 2382 are
                // dropped.
                if (eventQueue.size() > 0) {
                    DataPacket packet = (DataPacket) eventQueue.elementAt(0);
                    eventQueue.removeElementAt(0);
                    switch (packet.type) {
                        default:
                        break;
                        case 2382:
                            GameUtil.handleChunkData(packet);
                            break;
                    }
                }

                // This is the only place that holds both locks, and it takes activeQueue first.
                synchronized (this.activeQueue) {
                    int count;
                    SlotInfo req;
                    synchronized (this.pendingRequests) {
                        if ((count = this.pendingRequests.size()) > 0) {
                            for (int i = 0; i < count; i++) {
                                req = (SlotInfo) this.pendingRequests.elementAt(i);
                                switch (req.kind) {
                                    default:
                                        this.activeQueue.addElement(new Integer(req.id));
                                        break;
                                    case 110:
                                    case 111:
                                        // Callback requests skip activeQueue and wait here until
                                        // dispatchCallbacks runs them.
                                        this.completedIds.addElement(new Integer(req.id));
                                        if (req.kind == 110) {
                                            // A 110 label is already mapped by
                                            // enqueueWithCallback. Mapping it again restores the
                                            // entry if clear emptied idByKey while the request was
                                            // still pending.
                                            this.idByKey.put(req.label, new Integer(req.id));
                                        }
                                        break;
                                }
                                // Requests queued through enqueue become visible to isDone and
                                // takeResult only from this point.
                                this.responsesById.put(new Integer(req.id), req);
                            }
                            // Emptied only after all count elements are moved; enqueue cannot add
                            // in between because this lock is held.
                            this.pendingRequests.removeAllElements();
                        }
                    }

                    if (this.activeQueue.size() > 0) {
                        Integer nextId = (Integer) this.activeQueue.firstElement();
                        // Cleared only by case 6, when it has to wait or fails, which keeps the id
                        // at the head for the next pass.
                        boolean executed = true;
                        if ((req = (SlotInfo) this.responsesById.get(nextId)) != null) {
                            switch (req.kind) {
                                case 0:
                                    req.data = GameConfig.resources.read(req.label);
                                    req.done = true;
                                    break;
                                case 1:
                                    req.sprite = GameConfig.resources.read(req.label, false);
                                    req.done = true;
                                    break;
                                case 2:
                                    req.sprite = GameConfig.resources.read(req.label, true);
                                    req.done = true;
                                    break;
                                case 3:
                                    // load the script, then notify the world script
                                    int loadedScriptId = ScriptSession.loadScript(req.label, (byte) 0);
                                    ScriptSession world;
                                    if ((world = ScriptSession.findByName("game_world")) != null) {
                                        CommandChannel channel = world.getVm();
                                        // The channel is locked so that registering the label and
                                        // calling LoadEtfEnd1 happen as one step against other
                                        // code that locks the same channel.
                                        synchronized (channel) {
                                            channel.callByName("LoadEtfEnd1",
                                                    new int[]{channel.register(req.label), loadedScriptId});
                                        }
                                    }
                                    req.done = true;
                                    break;
                                case 4:
                                    GameConfig.gameWorld = new GameWorld();
                                    req.done = true;
                                    break;

                                case 5:
                                    // Consumes the stored packet once. The reads must follow the
                                    // packet layout: id, name, type byte, x, y, direction, level.
                                    DataPacket rolePacket = (DataPacket) GameWorld.instance.get("game_role_create");
                                    GameWorld.instance.remove("game_role_create");
                                    rolePacket.rewind();
                                    int roleId = rolePacket.readInt();
                                    String roleName = rolePacket.readString();

                                    // The player is built from id and name first; the later reads
                                    // continue from the same packet position.
                                    TargetSelector player = TargetSelector.create(roleId, roleName);
                                    player.roleType = rolePacket.readByte();
                                    // Java evaluates arguments left to right, so the first int
                                    // read is x and the second is y.
                                    player.mover.setPosition(rolePacket.readInt(), rolePacket.readInt());
                                    player.mover.setDirection(rolePacket.readInt());
                                    player.mover.setFacing(player.mover.getDirection());
                                    player.level = rolePacket.readInt();
                                    // The player is published as the global and registered with
                                    // the world only after all its fields are read.
                                    GameWorld.player = player;
                                    GameWorld.registerActor(player);
                                    req.done = true;
                                    break;

                                case 6:
                                    try {
                                        // The archive is the file the request names, once it is
                                        // downloaded (or bundled).
                                        if (GameWorld.recordBuffer == null) {
                                            GameWorld.recordBuffer = GameConfig.resources.load(req.label);
                                        }
                                        if (GameWorld.recordBuffer != null) {
                                            if (!this.busy) {
                                                this.busy = true;
                                                GameWorld.mapArchive = new AppContext(GameWorld.recordBuffer);
                                                GameWorld.archiveIndex = GameWorld.mapArchive.index;
                                                WorldMap.npcSheetPending = true;
                                                // The buffer is dropped once parsed, so the next
                                                // case 6 request loads its own file.
                                                GameWorld.recordBuffer = null;
                                                req.done = true;
                                                this.busy = false;
                                            }
                                        } else {
                                            // With no data yet, executed stays false, so this
                                            // request stays at the head and is retried on the next
                                            // pass, holding back everything queued after it.
                                            executed = false;
                                        }
                                    } catch (Exception e) {
                                        this.busy = false;
                                        executed = false;
                                    }
                                    break;

                                case 7:
                                    // Needs the archive that case 6 sets up, so a 7 queued after a
                                    // 6 cannot load until the 6 has finished at the head of the
                                    // queue.
                                    if (GameWorld.mapArchive != null && !this.busy) {
                                        GameWorld.loadMap();
                                        // The request is marked done only once loading has
                                        // produced a renderer with a nonzero cell width.
                                        if (GameWorld.renderer != null &&
                                                GameWorld.renderer.cellW != 0) {
                                            req.done = true;
                                        }
                                    }
                                    break;

                                case 100:
                                    req.sprite = new Sprite(req.data);
                                    req.sprite.source = req.label;
                                    // The sprite is handed to ResourceCache under its label, and
                                    // the entry leaves responsesById at once, so takeResult never
                                    // returns it.
                                    ResourceCache.provideResource(req.label, req.sprite);
                                    this.responsesById.remove(nextId);
                                    req.done = true;
                                    break;

                                case 101: {
                                    byte[] data;
                                    // A label that cannot be read locally is asked of the server
                                    // (sendFileRequest). Read data is written back with -1.
                                    if ((data = GameConfig.resources.load(req.label)) == null) {
                                        GameUtil.sendFileRequest(req.label);
                                    }
                                    if (data != null) {
                                        Logger.write(req.label, -1, data);
                                    }
                                    // The request finishes here whether or not the file was found;
                                    // a missing file is only asked of the server.
                                    this.responsesById.remove(nextId);
                                    req.done = true;
                                    break;
                                }
                            }
                        }
                        // An exception thrown while running a case also skips this removal, since
                        // the outer catch is reached first, so that request runs again on the next
                        // pass.
                        if (executed) {
                            this.activeQueue.removeElementAt(0);
                        }
                    }
                }
                // Callbacks run only while cache writes are enabled; until then completed ids accumulate.
                synchronized (this.activeQueue) {
                    if (this.completedIds.size() > 0 && GameWorld.cacheWritesEnabled) {
                        this.dispatchCallbacks();
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    // Sleeps 20 ms while requests remain to run and 80 ms when idle; this runs
                    // after every pass, including passes that end in an exception.
                    if (this.activeQueue.size() > 0) {
                        Thread.sleep(20);
                    } else {
                        Thread.sleep(80);
                    }
                } catch (Exception ignored) {
                }

            }
        }

    }

    /**
     * Runs each 110 callback (put of label, data and argument) and each 111 callback (save, true
     * when argument is 1). It then saves the cache index and empties completedIds and idByKey. Both callers
     * hold the activeQueue lock.
     */
    private void dispatchCallbacks() {
        // The count is read once. No new ids can arrive during the loop, because run adds them
        // only while holding the activeQueue lock, which both callers already hold.
        int count = this.completedIds.size();
        for (int i = 0; i < count; i++) {
            Integer id = (Integer) this.completedIds.elementAt(i);
            SlotInfo req;
            // Entries reach completedIds only from kinds 110 and 111, so these two cases cover
            // them.
            switch ((req = (SlotInfo) this.responsesById.get(id)).kind) {
                case 110:
                    req.callback.put(req.label, req.data, req.argument);
                    this.responsesById.remove(id);
                    req.done = true;
                    break;
                case 111:
                    req.callback.save(req.argument == 1);
                    this.responsesById.remove(id);
                    req.done = true;
                    break;
            }
        }

        GameConfig.resources.flush(true);
        this.completedIds.removeAllElements();
        this.idByKey.clear();
    }
}
