/*
 * Keeps the shared world state in static fields and runs it each frame. Actors are indexed three
 * ways: the allActors list, actorsByKey by packed kind and type id, and actorsById by unit id;
 * registerActor fills all three together, and removeActor empties them together. processMessage
 * handles most packet types at once but queues types 193 to 195, which updateWorld drains before
 * it removes idle queued actors and updates actors, sprites, exits and dynamic actors. loadMap
 * reads a new map from mapArchive and places the player at the values given to setSpawnData, and
 * updateCamera and resolveMovement then read the resulting currentMap. The constructed instance
 * binds the "game_world" script session that sendCommand calls, and it stores string properties
 * for KeyValueStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld implements KeyValueStore {
    /**
     * Set by the constructor and cleared by reset.
     */
    public static GameWorld instance;
    /**
     * Created by the constructor; render, updateWorld and loadMap use it with no null check, while
     * the two queue-size getters return 0 when it is null.
     */
    public static EventHub eventHub;

    public static byte[] recordBuffer = null;

    /**
     * Keyed by Integer type id, as hasEntity reads it; reset sets it to null.
     */
    public static OrderedMap entityTable;

    public static boolean cacheWritesEnabled = false;
    public static boolean highlightEnabled = true;
    /**
     * Backs the instance-level get, put and remove of KeyValueStore; as a Hashtable it throws
     * NullPointerException for a null key or value.
     */
    private Hashtable properties = new Hashtable();

    /**
     * Packets of type 193 to 195 queued by processMessage and handled in arrival order at the
     * start of updateWorld.
     */
    public static Vector incomingMessages = new Vector();
    private CommandChannel commandChannel;

    /**
     * Sprites keyed by the Integer of their typeId, so a new sprite with the same id replaces the
     * older one.
     */
    public static Hashtable spriteById = new Hashtable();
    public static Vector exits = new Vector();

    /**
     * Registered actors in update order; sortCharacters reorders the entries of kind 1 by priority
     * without moving the others.
     */
    public static Vector allActors = new Vector();
    /**
     * Filled by queueActor; updateWorld removes the entries that report isIdle and keeps the rest
     * for a later frame.
     */
    private static Vector pendingActors = new Vector();
    /**
     * Updated at the end of each updateWorld pass and dropped there once an actor's removed flag
     * is set.
     */
    public static Vector dynamicActors = new Vector();
    /**
     * Holds one actor per packed kind and type id; when several share a key, the last one
     * registered is stored.
     */
    public static Hashtable actorsByKey = new Hashtable();
    private static Hashtable actorsById = new Hashtable();

    /**
     * Out-of-map rectangles cached by resolveMovement; loadMap sets this to null so they are
     * rebuilt from the new map's size.
     */
    private static int[][] boundaries = null;

    /**
     * Archive the next map is read from; loadMap drops the reference once it has read the map.
     */
    public static AppContext mapArchive;
    public static Tileset currentMap;
    public static int archiveIndex = -1;
    public static WorldMap renderer;

    /**
     * Only its low four bits are used, to pick the map entry that loadMap reads.
     */
    public static int mapSeed;
    public static int mapSlot = -1;

    /**
     * Player position that loadMap applies after the new map is built.
     */
    private static int spawnX;
    private static int spawnY;

    /**
     * Top-left corner of the view in map coordinates, written by updateCamera and read by render
     * and updateWorld.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Most methods here dereference it without a null check; isReady reports false while it is
     * null.
     */
    public static TargetSelector player;

    /**
     * Looks up the template actor by the packed kind and type id, builds a sprite for the given
     * frame and registers it by its own typeId. Returns null when no actor holds that key or when
     * MenuItem.create returns null.
     */
    public static MenuItem spawnSpriteAt(int kind, int typeId, int frameIndex) {
        Actor actor;
        MenuItem sprite;
        if ((actor = (Actor) actorsByKey.get(GameUtil.packKey(kind, typeId))) != null &&
                (sprite = MenuItem.create(actor, frameIndex)) != null) {
            spriteById.put(new Integer(sprite.typeId), sprite);
        } else {
            sprite = null;
        }
        return sprite;
    }

    public static void applyIntArray(DeviceService device,
                                     int[] values) {
        device.apply(values);
    }

    /**
     * Same as spawnSpriteAt but with the template given directly; a null template yields null.
     */
    public static MenuItem spawnSprite(Actor template, int frameIndex) {
        MenuItem sprite;
        if (template != null && (sprite = MenuItem.create(template, frameIndex)) != null) {
            spriteById.put(new Integer(sprite.typeId), sprite);
        } else {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Marks the renderer's cache dirty so that its cached output is rebuilt with the new setting.
     */
    public static void setAnimateSprites(boolean animate) {
        WorldMap.animateSprites = animate;
        if (renderer != null) {
            renderer.cacheDirty = true;
        }
    }

    public static void setStage(int stage) {
        GameConfig.stage = stage;
    }

    /**
     * finishWriting and rewind come first so that loadPalette reads the packet from its first
     * byte.
     */
    public static void dispatchMessage(DataPacket packet) {
        packet.finishWriting();
        packet.rewind();
        WorldMap.loadPalette(packet);
    }

    public static void setMinimapShown(boolean shown) {
        WorldMap.minimapShown = shown;
    }

    /**
     * Writes the value into slot 0 of the renderer layout and recomputes the renderer's scale when
     * a renderer exists.
     */
    public static void setMinimapAlpha(int alphaMask) {
        WorldMap.layoutConfig[0] = alphaMask;
        if (renderer != null) {
            renderer.computeScale();
        }
    }

    /**
     * Builds a new Vector of the actors whose kind is 1; allActors itself is not changed.
     */
    public static Vector getCharacters() {
        Vector characters = new Vector();
        for (int i = 0; i < allActors.size(); i++) {
            Actor actor = (Actor) allActors.elementAt(i);
            if (actor.kind == 1) {
                characters.addElement(actor);
            }
        }
        return characters;
    }

    /**
     * Returns -1 when the player has no target; the player itself must not be null.
     */
    public static int getTargetDistance() {
        int distance;
        if (player.target == null) {
            distance = -1;
        } else {
            distance = Math.abs(GameUtil.distance(player.mover.getPosX(),
                    player.mover.getPosY(), player.target.mover.getPosX(), player.target
                            .mover.getPosY()));
        }
        return distance;
    }

    public static void configureSpawn(int seed, int slot, int x, int y) {
        setSpawnData(seed, slot, x, y);
    }

    /**
     * Does nothing when either id is missing from actorsById.
     */
    public static void linkActors(int parentId, int childId) {
        Actor parent = findActorById(parentId);
        Actor child = findActorById(childId);
        if (parent != null && child != null) {
            parent.addChild(child);
        }
    }

    public static void detachPlayer() {
        Actor parent;
        if ((parent = player.parent) != null) {
            parent.removeChild(player);
        }
    }

    public static boolean isTargetSelected() {
        return player.target != null && player.target.isActive();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect the next updateWorld.
     */
    public static Vector getAllActors() {
        return allActors;
    }

    public static int getCurrentMapId() {
        return currentMap != null ? currentMap.mapId : -1;
    }

    public static void notifyQuests(Actor actor) {
        DeviceService.handValuesToAll(actor.typeId, actor.unitId);
    }

    /**
     * Only queues the actor; it is removed in a later updateWorld, once it reports isIdle.
     */
    public static void removeActor(Actor actor) {
        queueActor(actor);
    }

    /**
     * Returns the text before the first '|', or the whole name when there is none; for example
     * "Cave|2" gives "Cave". Without a current map the result is an empty string.
     */
    public static String getCurrentMapName() {
        String name = "";
        if (currentMap != null) {
            name = currentMap.name;
            int bar;
            if ((bar = name.indexOf('|')) >= 0) {
                name = name.substring(0, bar);
            }
        }
        return name;
    }

    /**
     * Counts the hub's pending popups and returns 0 when the hub or its vector is null.
     */
    public static int getMessageQueueSize() {
        int size;
        if (eventHub != null) {
            Vector popups;
            size = (popups = eventHub.pendingPopups) == null ? 0 : popups.size();
        } else {
            size = 0;
        }
        return size;
    }

    public static int getEventQueueSize() {
        int size;
        if (eventHub != null) {
            Vector effects;
            size = (effects = eventHub.pendingEffects) == null ? 0 : effects.size();
        } else {
            size = 0;
        }
        return size;
    }

    /**
     * Returns -1 when either actor is null; otherwise the absolute value of GameUtil.distance
     * between the two movers' positions.
     */
    public static int getDistance(Actor actor1, Actor actor2) {
        int distance;
        if (actor1 != null && actor2 != null) {
            distance = Math.abs(GameUtil.distance(actor1.mover.getPosX(),
                    actor1.mover.getPosY(), actor2.mover.getPosX(), actor2.mover.getPosY()));
        } else {
            distance = -1;
        }
        return distance;
    }

    /**
     * Removes the actor at once rather than through the queue, and passes false so its packed key
     * is dropped even if another actor shares it.
     */
    public static void removeActorById(int id, boolean ignored) {
        Actor actor = findActorById(id);
        removeActor(actor, false);
    }

    public static void setCacheWritesEnabled(boolean enabled) {
        GameWorld.cacheWritesEnabled = enabled;
    }

    public static void setHighlightEnabled(boolean enabled) {
        GameWorld.highlightEnabled = enabled;
    }

    /**
     * Returns {0, 0} until a renderer exists.
     */
    public static int[] getMinimapSize() {
        return renderer != null ? renderer.getMinimapSize() : new int[]{0, 0};
    }

    public static boolean hasEntity(int typeId) {
        return entityTable.get(new Integer(typeId)) != null;
    }

    /**
     * Returns 1 when DeviceService.startWithValues completes and -1 when it throws any Exception.
     */
    public static int startQuestWithValues(int id, int first, int second, int third, byte[] data) {
        try {
            DeviceService.startWithValues(id, first, second, third, data);
            return 1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void handQuestValues(int id, int first, int second, int third) {
        DeviceService.handValues(id, first, second, third);
    }

    public static void endQuest(int id, int ignored1, int ignored2) {
        DeviceService.end(id);
    }

    /**
     * Returns 1 on success and -1 when DeviceService.start throws any Exception.
     */
    public static int startQuest(int id, byte[] data) {
        try {
            DeviceService.start(id, data);
            return 1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void handQuestValues(int id, int first, int second) {
        DeviceService.handValues(id, first, second);
    }

    public static String callQuestForString(int id, String name) {
        return DeviceService.callForString(id, name);
    }

    /**
     * Ignores an id that lookup does not find; the value is cast to byte, so only its low eight
     * bits are kept, and 300 is stored as 44.
     */
    public static void setQuestState(int id, int value) {
        DeviceService quest;
        if ((quest = DeviceService.lookup(id, true)) != null) {
            quest.setState((byte) value);
        }
    }

    /**
     * Returns -1 when lookup finds nothing for the id.
     */
    public static int getQuestState(int id) {
        DeviceService quest;
        return (quest = DeviceService.lookup(id, true)) != null ? quest.getState() : -1;
    }

    public static void dropFinishedQuests() {
        DeviceService.dropFinished();
    }

    /**
     * sessionNames is split into lines by GameUtil.splitLines, and each line names one target
     * session.
     */
    public static Object dispatchEvent(int eventId, Object data, String sessionNames, String functionName) {
        return notifyListeners(eventId, data, GameUtil.splitLines(sessionNames), functionName);
    }

    /**
     * Calls functionName on each named session with the arguments {Integer eventId, data},
     * skipping names with no session. The return value of each call is discarded, and the method
     * returns null.
     */
    public static Object notifyListeners(int eventId, Object data, String[] targets, String functionName) {
        for (int i = 0; i < targets.length; i++) {
            ScriptSession session;
            if ((session = ScriptSession.findByName(targets[i])) == null) {
                continue;
            }
            session.callFunction(functionName, new Object[] { new Integer(eventId), data });
        }
        return null;
    }

    /**
     * Returns x,y pairs interleaved, so a pointCount of 3 gives an array of 6. Each coordinate is
     * origin + minOffset + randomInt(0, maxOffset - minOffset); with origin (100, 50) and offsets
     * 10 to 20, each x starts at 110 and each y at 60.
     */
    public static int[] randomPoints(int originX, int originY, int minOffset, int maxOffset, int pointCount) {
        int[] points = new int[pointCount << 1];
        int span = maxOffset - minOffset;
        for (int j = 0; j < pointCount; ++j) {
            points[(j << 1)] = GameUtil.randomInt(0, span) + minOffset + originX;
            points[(j << 1) + 1] = GameUtil.randomInt(0, span) + minOffset + originY;
        }
        return points;
    }

    /**
     * True only when the script sessions report idle and both renderer and player are set.
     */
    public static boolean isReady() {
        return !(!ScriptSession.isIdle(true) || renderer == null || player == null);
    }

    /**
     * Locks both this world and the channel; the command carries this world's registered id, the
     * verb and the interned data.
     */
    public final synchronized void sendCommand(int verb, Object data) {
        synchronized (commandChannel) {
            commandChannel.callByName("GameCommand", new int[] { commandChannel.register(this), verb, commandChannel.register(data) });
        }
    }

    public final Object get(String key) {
        return properties.get(key);
    }

    public final void remove(String key) {
        properties.remove(key);
    }

    public final void put(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Clears the map, player and actor, sprite and exit indexes and the pending packets. eventHub,
     * pendingActors, dynamicActors and incomingMessages are left as they are.
     */
    public static void reset() {
        entityTable = null;
        mapArchive = null;
        archiveIndex = -1;
        currentMap = null;
        renderer = null;
        player = null;
        actorsByKey.clear();
        actorsById.clear();
        allActors.removeAllElements();
        spriteById.clear();
        exits.removeAllElements();
        GameUtil.pendingPackets.clear();
        instance = null;
    }

    /**
     * Does nothing until both a player and a map exist.
     */
    public static void updateCamera() {
        if (player == null || currentMap == null) {
            return;
        }
        // Centres the player on screen; the result is truncated to short before it is clamped.
        cameraX = (short) (player.mover.getPosX() - GameConfig.screenWidth / 2);
        cameraY = (short) (player.mover.getPosY() - GameConfig.screenHeight / 2);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The largest camera position that keeps the screen inside the map; it is negative when
        // the map is smaller than the screen.
        final short cameraLimitX = (short) (currentMap.width - GameConfig.screenWidth);
        final short cameraLimitY = (short) (currentMap.height - GameConfig.screenHeight);
        if (cameraX > cameraLimitX) {
            cameraX = cameraLimitX;
        }
        if (cameraY > cameraLimitY) {
            cameraY = cameraLimitY;
        }
        // Maps smaller than the screen are centred
        if (cameraLimitX < 0) {
            // With a map 200 wide on a screen 240 wide, the limit is -40 and cameraX becomes -20,
            // so the map sits 20 pixels in from each side.
            cameraX = (short) (cameraLimitX >> 1);
        }
        if (cameraLimitY < 0) {
            cameraY = (short) (cameraLimitY >> 1);
        }
    }

    /**
     * The order matters: "game_world" must be loaded before findByName can return its session. The
     * channel is set before DeviceService.attach receives it, and the event hub is created last.
     */
    public GameWorld() {
        instance = this;
        ScriptSession.loadScript("game_world", (byte) 0);
        commandChannel = ScriptSession.findByName("game_world").getVm();
        DeviceService.attach(commandChannel);
        (eventHub = new EventHub()).bindPanel();
    }

    /**
     * Draws the map view at the camera position first, then lets the event hub paint over it.
     */
    public static void render(Graphics g, int x, int y) {
        if (renderer == null) {
            return;
        }
        renderer.drawView(g, cameraX, cameraY);
        eventHub.paint(g, 0, 99);
    }

    /**
     * Steps run in a fixed order: queued packets, idle removals, the periodic sort, render
     * commands, then updates of actors, sprites, exits and dynamic actors, and finally the
     * DeviceService and event hub ticks.
     */
    public static void updateWorld() {
        // Unit packets wait here until the world is ready; 193-195 are read in their handlers'
        // file order (nothing else says which is which).
        while (incomingMessages.size() > 0) {
            // Taken from the front so that packets are handled in arrival order; type 195 goes to
            // handleUnitDelta.
            DataPacket packet = (DataPacket) incomingMessages.elementAt(0);
            incomingMessages.removeElementAt(0);
            if (packet.type == 193) GameUtil.handleStateChange(packet);
            else if (packet.type == 194) GameUtil.handleStateBatch(packet);
            else GameUtil.handleUnitDelta(packet);
        }
        // Queued actors are split so that only those reporting isIdle are removed this frame;
        // the rest stay queued for a later frame.
        int pendingCount = pendingActors.size();
        Vector idle = new Vector();
        Vector waiting = new Vector();
        for (int j = 0; j < pendingCount; ++j) {
            final Actor actor = (Actor) pendingActors.elementAt(j);
            if (actor.isIdle()) {
                idle.addElement(actor);
            } else {
                waiting.addElement(actor);
            }
        }
        int removeCount = idle.size();
        for (int j = 0; j < removeCount; ++j) {
            removeActor((Actor) idle.elementAt(j), true);
        }
        // The next frame starts from only the actors that were not idle; actors queued during this
        // frame's removals are not in the new vector.
        pendingActors = waiting;
        // Characters are re-sorted every tenth tick, so a changed priority can stay out of order
        // for up to nine ticks.
        if (GameConfig.tickCount % 10 == 0) {
            sortCharacters();
        }
        if (renderer != null) {
            renderer.buildRenderCommands(cameraX, cameraY);
        }
        for (int j = 0; j < allActors.size(); ++j) {
            final Actor actor = (Actor) allActors.elementAt(j);
            actor.update();
        }
        final Enumeration sprites = spriteById.elements();
        while (sprites.hasMoreElements()) {
            ((MenuItem) sprites.nextElement()).update();
        }
        for (int j = 0; j < exits.size(); ++j) {
            final ExitScreen exit = (ExitScreen) exits.elementAt(j);
            exit.update();
        }
        for (int j = 0; j < dynamicActors.size(); ++j) {
            final Actor actor = (Actor) dynamicActors.elementAt(j);
            actor.update();
            if (actor.removed) {
                actor.notifyChildren();
                // Decrementing j makes the loop visit the element that has moved into the removed
                // slot.
                dynamicActors.removeElementAt(j--);
            }
        }
        DeviceService.tick();
        eventHub.tick();
    }

    /**
     * Dispatches GameConfig.currentPacket by type. Most types go straight to a handler, 193 to 195
     * are held for updateWorld, and 2382 is queued on Host.eventQueue.
     */
    public static void processMessage() {
        final DataPacket currentPacket;
        switch ((currentPacket = GameConfig.currentPacket).type) {
            // The leading int and short are read only to reach the message string that follows
            // them.
            case -1: {
                currentPacket.readInt();
                currentPacket.readShort();
                final String message = currentPacket.readString();
                System.out.println(new StringBuffer().append(
                                "Unhandled Error found by GameWorld java: ").append(message).toString());
                break;
            }
            case 114: {
                GameUtil.handleRemoveUnit(currentPacket);
                break;
            }
            case 115: {
                GameUtil.handleUnitDestroyed(currentPacket);
                break;
            }
            case 134: {
                GameUtil.handleUnitMove(currentPacket);
                break;
            }
            case 136: {
                GameUtil.handleUnitSkill(currentPacket);
                break;
            }
            case 186: {
                GameUtil.handleUnitEvent(currentPacket, false);
                break;
            }
            case 187: {
                GameUtil.handleUnitEffect(currentPacket);
                break;
            }
            case 189: {
                GameConfig.mainScreen.handle(currentPacket);
                break;
            }
            case 190: {
                GameConfig.mainScreen.setActive(true);
                break;
            }
            // Held in incomingMessages rather than handled here, so that updateWorld applies them.
            case 193:
            case 194:
            case 195: {
                incomingMessages.addElement(currentPacket);
                break;
            }
            case 297: {
                GameUtil.handleUnitEvent(currentPacket, true);
                break;
            }
            case 336: {
                GameUtil.handleUnitAttack(currentPacket);
                break;
            }
            case 2382: {
                Host.eventQueue.addElement(currentPacket);
                break;
            }
            // Rewinds the packet and prints its length, then each byte as unsigned hex followed by
            // a comma.
            case 104: {
                currentPacket.rewind();
                System.out.println("length=" + currentPacket.data.length);
                for (int i = 0; i < currentPacket.data.length; ++i) {
                    System.out.print("0x" + Integer.toHexString(currentPacket.data[i] & 0xFF));
                    System.out.print(",");
                }
                System.out.println();
                break;
            }
            // Any other type is ignored.
            default:
                break;
        }
    }

    /**
     * Limits a move in direction dir to at most maxDistance. It first stops the move at the map
     * edge in that direction, then passes the result through the renderer's two sweep checks.
     * currentMap and renderer must both be set.
     */
    public static int resolveMovement(int toX, int toY, int width, int height, int dir, int maxDistance,
                                      int fromX, int fromY) {
        int distance = maxDistance;
        int[] boundary = null;
        // Lazily builds the four regions lying outside the map, as x, y, width, height
        if (boundaries == null) {
            (boundaries = new int[4][])[0] = new int[] { -536870912, currentMap.height - 1, 536870911,
                    536870911 };
            boundaries[2] = new int[] { -536870912, -536870912, 0, 536870911 };
            boundaries[1] = new int[] { currentMap.width - 1, -536870912, 536870911, 536870911 };
            boundaries[3] = new int[] { -536870912, -536870912, 536870911, 0 };
            // The arrays above hold a far corner in slots 2 and 3; subtracting the near corner
            // turns it into width and height. With a map 480 high, region 0 starts at y 479 and
            // gets a height of 536870911 - 479 = 536870432.
            for (int l = 0; l < boundaries.length; ++l) {
                boundaries[l][2] -= boundaries[l][0];
                boundaries[l][3] -= boundaries[l][1];
            }
        }
        // Only directions 0 to 3 select a region; any other direction leaves boundary null, and
        // the distance becomes 0.
        switch (dir) {
            case 0:
            case 1:
            case 2:
            case 3: {
                boundary = boundaries[dir];
                break;
            }
        }
        if (boundary != null) {
            // The edge is only measured against when the moved rectangle is already touching or
            // past it (distance <= 0); otherwise maxDistance is kept.
            if (GameUtil.distanceToEdge(boundary[0], boundary[1], boundary[2], boundary[3], toX,
                    toY, width, height, dir) <= 0) {
                distance = GameUtil.distanceToEdge(boundary[0], boundary[1], boundary[2], boundary[3],
                        fromX, fromY, width, height, dir);
            }
        } else {
            distance = 0;
        }
        // Keeps the edge distance between 0 and maxDistance whichever branch produced it.
        if (distance > maxDistance) {
            distance = maxDistance;
        } else if (distance < 0) {
            distance = 0;
        }
        // The first sweep limits the distance, and its result goes into the second sweep, whose
        // result is returned.
        final int sweepDistance = renderer.sweepDistance(toX, toY, width, height, dir, fromX, fromY,
                distance);
        return renderer.sweepDistanceShapes(toX, toY, width, height, dir, fromX, fromY, sweepDistance);
    }

    public static Fixture findKindThreeActor(byte kind, int idOrType) {
        return (Fixture) findActorByKey(3, idOrType);
    }

    /**
     * The cast throws ClassCastException when the id belongs to an actor of another class.
     */
    public static Fixture getFixtureById(int id) {
        return (Fixture) findActorById(id);
    }

    public static Character getCharacterById(int id) {
        return (Character) findActorById(id);
    }

    /**
     * Queues the character rather than removing it, like removeActor(Actor); an unknown id does
     * nothing.
     */
    public static void removeCharacter(int id) {
        Character character;
        if ((character = (Character) findActorById(id)) != null) {
            queueActor(character);
        }
    }

    public static Actor findActorByKey(int kind, int idOrType) {
        return (Actor) actorsByKey.get(GameUtil.packKey(kind, idOrType));
    }

    public static Actor findActorById(int id) {
        return (Actor) actorsById.get(new Integer(id));
    }

    /**
     * A null actor is ignored.
     */
    public static void queueActor(Actor actor) {
        if (actor == null) {
            return;
        }
        pendingActors.addElement(actor);
    }

    /**
     * Detaches the actor from its parent and its children, drops it from all three indexes and
     * releases the player's target if it was this actor. Children are notified last. The player
     * must not be null.
     */
    public static void removeActor(Actor actor, boolean keepSharedKey) {
        if (actor == null) {
            return;
        }
        if (actor.parent != null) {
            actor.parent.removeChild(actor);
        }
        actor.removeAllChildren();
        // With keepSharedKey the whole actor list is scanned in O(n^2) for a pair that includes
        // this actor and shares its type and id.
        if (keepSharedKey) {
            // The key is kept while another actor shares this actor's type and id; a key that finds
            // this actor is handed to that one.
            final int size = allActors.size();
            boolean duplicateFound = false;
            int i = 0;
            while (i < size) {
                final Actor first = (Actor) allActors.elementAt(i);
                int j = i + 1;
                while (true) {
                    if (j >= size) {
                        break;
                    }
                    final Actor second = (Actor) allActors.elementAt(j);
                    if (!(first.kind == second.kind) || !(first.typeId == second.typeId)
                            || (first != actor && second != actor)) {
                        ++j;
                    } else {
                        duplicateFound = true;
                        // The key is handed over only when it currently maps to this actor; a key
                        // held by another actor is left alone.
                        if (actorsByKey.get(GameUtil.packKey(actor.kind, actor.typeId)) == actor) {
                            actorsByKey.put(GameUtil.packKey(actor.kind, actor.typeId),
                                    first == actor ? second : first);
                        }
                        break;
                    }
                }
                if (duplicateFound) {
                    break;
                }
                ++i;
            }
            if (!duplicateFound) {
                actorsByKey.remove(GameUtil.packKey(actor.kind, actor.typeId));
            }
        } else {
            actorsByKey.remove(GameUtil.packKey(actor.kind, actor.typeId));
        }
        // Removing from the list and the id index happens on both paths, after the key has been
        // settled.
        allActors.removeElement(actor);
        actorsById.remove(new Integer(actor.unitId));
        if (player.target == actor) {
            player.releaseTarget();
        }
        actor.notifyChildren();
    }

    /**
     * Selection sort by descending priority over the kind-1 entries only. Each kind-1 slot i takes
     * the highest priority found at or after it, and swaps are made only between kind-1 slots.
     * Equal priorities are not swapped, so their relative order is kept.
     */
    private static void sortCharacters() {
        for (int i = 0; i < allActors.size() - 1; ++i) {
            Actor actor = (Actor) allActors.elementAt(i);
            if (actor.kind != 1) {
                continue;
            }
            Character character = (Character) actor;
            int j = i + 1;
            while (j < allActors.size()) {
                Actor other = (Actor) allActors.elementAt(j);
                if (other.kind == 1) {
                    final Character otherCharacter = (Character) other;
                    if (otherCharacter.priority > character.priority) {
                        allActors.setElementAt(otherCharacter, i);
                        allActors.setElementAt(character, j);
                        character = otherCharacter;
                    }
                }
                ++j;
            }
        }
    }

    /**
     * Adds the actor to all three indexes; an existing entry under the same packed key or unit id
     * is replaced by this actor.
     */
    public static void registerActor(Actor actor) {
        allActors.addElement(actor);
        actorsByKey.put(GameUtil.packKey(actor.kind, actor.typeId), actor);
        actorsById.put(new Integer(actor.unitId), actor);
    }

    /**
     * Rewinds the packet and clears its flag before adding it to RequestTask.requestQueue, so it
     * is read from its first byte.
     */
    public static void dispatchMessageQueued(DataPacket packet) {
        packet.finishWriting();
        packet.rewind();
        packet.flagged = false;
        RequestTask.requestQueue.addElement(packet);
    }

    /**
     * Clears the old map's state and loads the next one. Requires player, mapArchive and the
     * values from setSpawnData to be set. mapArchive is null afterwards, so a further call needs a
     * new archive.
     */
    public static void loadMap() {
        try {
            renderer = null;
            final Vector toRemove = new Vector();
            for (int i = 0; i < allActors.size(); ++i) {
                Actor actor = (Actor) allActors.elementAt(i);
                byte kind = actor.kind;

                int typeId = actor.typeId;
                // Characters flagged spawnedAtLoad are only marked pendingRemove; other characters
                // are removed. Kind 3 and 5 actors are removed when typeId >> 12 equals the
                // current map id, so typeId 0x5003 matches map 5.
                if (kind == 1) {
                    if (((Character) actor).spawnedAtLoad) {
                        actor.pendingRemove = true;
                    } else {
                        toRemove.addElement(actor);
                    }
                } else if ((kind == 3 || kind == 5) &&
                        currentMap != null &&
                        currentMap.mapId == typeId >> 12) {
                    toRemove.addElement(actor);
                }
            }
            for (int j = 0; j < toRemove.size(); ++j) {
                removeActor((Actor) toRemove.elementAt(j), false);
            }
            exits.removeAllElements();
            spriteById.clear();
            player.releaseTarget();
            // The entry name is built from the low four bits, so mapSeed 0x23 reads "/3.m", which
            // is gunzipped before it is parsed.
            int mapFile = mapSeed & 0xf;
            AppContext archive = mapArchive;
            ByteArrayInputStream bytes = new ByteArrayInputStream(GameUtil.gunzip(archive.getEntry(new StringBuffer().append("/").append(mapFile).append(".m").toString())));
            DataInputStream data = new DataInputStream(bytes);
            Tileset map = new Tileset(archive);
            map.load(data);
            // The archive flags are shifted above the low four bits of the map id.
            map.mapId = map.mapId | (archive.mapFlags << 4);
            currentMap = map;
            renderer = new WorldMap(currentMap);
            mapArchive = null;
            // The map no longer needs the archive once it has loaded.
            currentMap.context = null;
            // The player's movement and queue are reset before it is moved to the new map, slot
            // and spawn point.
            player.stopMoving();
            player.clearQueue();
            player.mover.setMapId(currentMap.mapId);
            player.mover.setMapSlot(mapSlot);
            player.releaseTarget();
            player.mover.setPosition(spawnX, spawnY);
            // Forces resolveMovement to rebuild its edge regions from the new map's width and
            // height.
            boundaries = null;
            eventHub.phase = 1;
            // Sends event 20 to the "game_panel" session through GameNotify once the map is in
            // place.
            dispatchEvent(20, null, "game_panel", "GameNotify");
        } catch (Exception ex) {
            // On any failure the stack trace is printed and the method returns; renderer stays
            // null when the failure came before the new WorldMap was built.
            ex.printStackTrace();
        }
    }

    /**
     * Stores the values only; loadMap reads them on its next call.
     */
    public static void setSpawnData(int seed, int slot, int x, int y) {
        mapSeed = seed;
        mapSlot = slot;
        spawnX = x;
        spawnY = y;
    }
}
