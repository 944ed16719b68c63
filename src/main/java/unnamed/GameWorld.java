package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Global game-world state, held mostly in static fields, with one instance that owns the script
 * command channel and a string property map; reset() clears the tables and nulls the references so
 * a new world can be built.
 */
public final class GameWorld implements KeyValueStore {
    public static GameWorld instance;
    public static EventHub eventHub;

    public static byte[] recordBuffer = null;

    public static OrderedMap entityTable;

    public static boolean soundEnabled = false;
    public static boolean visible = true;
    private Hashtable properties = new Hashtable();

    public static Vector incomingMessages = new Vector();
    private CommandChannel commandChannel;

    public static Hashtable spriteById = new Hashtable();
    public static Vector effects = new Vector();

    public static Vector allActors = new Vector();
    private static Vector pendingActors = new Vector();
    public static Vector dynamicActors = new Vector();
    public static Hashtable actorsByKey = new Hashtable();
    private static Hashtable actorsById = new Hashtable();

    private static int[][] boundaries = null;

    public static AppContext mapArchive;
    public static Tileset currentMap;
    public static int selectedIndex = -1;
    public static WorldMap renderer;

    public static int mapSeed;
    public static int spawnPoint = -1;

    private static int spawnX;
    private static int spawnY;

    public static int cameraX;
    public static int cameraY;
    public static TargetSelector player;

    public static MenuItem spawnSpriteAt(int sceneIndex, int spriteId, int frameIndex) {
        Actor actor;
        MenuItem sprite;
        // Returns null when no actor template is registered under that key or the spawn fails. On
        // success the sprite is indexed by its id, so a sprite with a reused id replaces the old
        // entry.
        if ((actor = (Actor) actorsByKey.get(GameUtil.packKey(sceneIndex, spriteId))) != null &&
                (sprite = MenuItem.create(actor, frameIndex)) != null) {
            spriteById.put(new Integer(sprite.gridIndex), sprite);
        } else {
            sprite = null;
        }
        return sprite;
    }

    public static void applyIntArray(DeviceService device,
                                     int[] values) {
        device.apply(values);
    }

    public static MenuItem spawnSprite(Actor template, int frameIndex) {
        MenuItem sprite;
        if (template != null && (sprite = MenuItem.create(template, frameIndex)) != null) {
            spriteById.put(new Integer(sprite.gridIndex), sprite);
        } else {
            sprite = null;
        }
        return sprite;
    }

    public static void setForceRedraw(boolean forceRedraw) {
        WorldMap.animateSprites = forceRedraw;
        if (renderer != null) {
            renderer.cacheDirty = true;
        }
    }

    public static void setStage(int stage) {
        GameConfig.stage = stage;
    }

    public static void dispatchMessage(DataPacket packet) {
        packet.finishWriting();
        packet.rewind();
        WorldMap.loadPalette(packet);
    }

    public static void setSuspended(boolean suspended) {
        WorldMap.animating = suspended;
    }

    public static void setCounter(int value) {
        WorldMap.layoutConfig[0] = value;
        if (renderer != null) {
            renderer.computeScale();
        }
    }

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

    public static int getTargetDistance() {
        int distance;
        // -1 means no target; the same value is used by getDistance for a null actor.
        if (player.target == null) {
            distance = -1;
        } else {
            distance = Math.abs(GameUtil.distance(player.mover.getPosX(),
                    player.mover.getPosY(), player.target.mover.getPosX(), player.target
                            .mover.getPosY()));
        }
        return distance;
    }

    public static void configureSpawn(int seed, int point, int x, int y) {
        setSpawnData(seed, point, x, y);
    }

    public static void linkActors(int actorA, int actorB) {
        Actor a = findActorById(actorA);
        Actor b = findActorById(actorB);
        if (a != null && b != null) {
            a.addChild(b);
        }
    }

    public static void detachPlayer() {
        Actor a;
        if ((a = player.parent) != null) {
            a.removeChild(player);
        }
    }

    public static boolean isTargetSelected() {
        return player.target != null && player.target.isActive();
    }

    public static Vector getAllActors() {
        return allActors;
    }

    public static int getCurrentMapId() {
        return currentMap != null ? currentMap.mapId : -1;
    }

    public static void saveActor(Actor actor) {
        DeviceService.writeLink(actor.gridIndex, actor.gridSize);
    }

    public static void removeActor(Actor actor) {
        queueActor(actor);
    }

    public static String getCurrentMapName() {
        String name = "";
        if (currentMap != null) {
            name = currentMap.name;
            int n;
            // Only the text before the first '|' is shown as the map name.
            if ((n = name.indexOf('|')) >= 0) {
                name = name.substring(0, n);
            }
        }
        return name;
    }

    public static int getMessageQueueSize() {
        int i;
        if (eventHub != null) {
            Vector a2;
            i = (a2 = eventHub.pendingPopups) == null ? 0 : a2.size();
        } else {
            i = 0;
        }
        return i;
    }

    public static int getEventQueueSize() {
        int i;
        if (eventHub != null) {
            Vector a2;
            i = (a2 = eventHub.pendingEffects) == null ? 0 : a2.size();
        } else {
            i = 0;
        }
        return i;
    }

    public static int getDistance(Actor actor1, Actor actor2) {
        int n;
        if (actor1 != null && actor2 != null) {
            n = Math.abs(GameUtil.distance(actor1.mover.getPosX(),
                    actor1.mover.getPosY(), actor2.mover.getPosX(), actor2.mover.getPosY()));
        } else {
            n = -1;
        }
        return n;
    }

    public static void removeActorById(int scriptNameOrActor, boolean b) {
        Actor actor = findActorById(scriptNameOrActor);
        removeActor(actor, false);
    }

    public static void setSoundEnabled(boolean flag) {
        GameWorld.soundEnabled = flag;
    }

    public static void setVisible(boolean flag) {
        GameWorld.visible = flag;
    }

    public static int[] getCameraPosition() {
        Object unused = null;
        int[] as = renderer != null ? renderer.getSize() : new int[]{0, 0};
        return as;
    }

    public static boolean hasEntity(int typeAndId) {
        return entityTable.get(new Integer(typeAndId)) != null;
    }

    public static int writeRecord4(int columnIndex, int score, int b, int listIndex, byte[] data) {
        try {
            DeviceService.writeRecord4(columnIndex, score, b, listIndex, data);
            return 1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void writeQuad(int columnIndex, int score, int b, int listIndex) {
        DeviceService.writeQuad(columnIndex, score, b, listIndex);
    }

    public static void clearRecord(int scriptNameOrActorName, int columnIndex, int recordIndex) {
        DeviceService.deleteRecord(scriptNameOrActorName);
    }

    public static int writeRecord(int sceneIndex, byte[] data) {
        try {
            DeviceService.writeRecord(sceneIndex, data);
            return 1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void writeTriple(int columnIndex, int score, int listIndex) {
        DeviceService.writeTriple(columnIndex, score, listIndex);
    }

    public static String readString(int sceneIndex, String string) {
        return DeviceService.readString(sceneIndex, string);
    }

    public static void writeByte(int directionOrKind, int frameIndex) {
        DeviceService channel;
        if ((channel = DeviceService.lookup(directionOrKind, true)) != null) {
            channel.writeByte((byte) frameIndex);
        }
    }

    public static int readByte(int sceneIndex) {
        DeviceService channel;
        return (channel = DeviceService.lookup(sceneIndex, true)) != null ? channel.readByte() : -1;
    }

    public static void flushRecords() {
        DeviceService.flush();
    }

    public static Object dispatchEvent(int sceneIndex, Object o, String scriptNameOrActor, String propertyOrParam) {
        return notifyListeners(sceneIndex, o, GameUtil.splitLines(scriptNameOrActor), propertyOrParam);
    }

    public static Object notifyListeners(int sceneIndex, Object o, String[] targets, String propertyOrParam) {
        // Names with no matching script session are skipped; the result is always null.
        for (int i = 0; i < targets.length; i++) {
            ScriptSession session;
            if ((session = ScriptSession.findByName(targets[i])) == null) {
                continue;
            }
            session.callFunction(propertyOrParam, new Object[] { new Integer(sceneIndex), o });
        }
        return null;
    }

    public static int[] randomPoints(int originX, int originY, int minOffset, int maxOffset, int pointCount) {
        // Returns pointCount x,y pairs laid out flat. Each coordinate is origin plus minOffset
        // plus a random value from randomInt(0, span).
        int[] r = new int[pointCount << 1];
        int span = maxOffset - minOffset;
        for (int j = 0; j < pointCount; ++j) {
            r[(j << 1)] = GameUtil.randomInt(0, span) + minOffset + originX;
            r[(j << 1) + 1] = GameUtil.randomInt(0, span) + minOffset + originY;
        }
        return r;
    }

    public static boolean isReady() {
        // Ready only when scripts are idle and both a renderer and a player exist.
        return !(!ScriptSession.isIdle(true) || renderer == null || player == null);
    }

    /**
     * Locks both this world and the channel; the command carries this world's registered id, the
     * frame index and the interned value.
     */
    public final synchronized void sendCommand(int frameIndex, Object value) {
        final CommandChannel target = commandChannel;
        synchronized (target) {
            target.callByName("GameCommand", new int[] { commandChannel.register(this), frameIndex, commandChannel.register(value) });
        }
    }

    public final Object get(String string) {
        return properties.get(string);
    }

    public final void remove(String object) {
        properties.remove(object);
    }

    public final void put(String object, Object object2) {
        properties.put(object, object2);
    }

    public static void reset() {
        entityTable = null;
        mapArchive = null;
        // Works out to selectedIndex = -1.
        selectedIndex -= selectedIndex - -1;
        currentMap = null;
        renderer = null;
        player = null;
        actorsByKey.clear();
        actorsById.clear();
        allActors.removeAllElements();
        spriteById.clear();
        effects.removeAllElements();
        GameUtil.pendingPackets.clear();
        instance = null;
    }

    public static void updateCamera() {
        if (player == null || currentMap == null) {
            return;
        }
        // The camera puts the player at the screen centre; the short casts wrap values beyond 16
        // bits. Example: player x 500 on a 240-wide screen gives cameraX 380 before clamping.
        cameraX = (short) (player.mover.getPosX() - GameConfig.screenWidth / 2);
        cameraY = (short) (player.mover.getPosY() - GameConfig.screenHeight / 2);
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The highest valid camera offset; it goes negative when the map is smaller than the
        // screen, and the checks below then override the clamp.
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
            // Half of a negative limit centres the map. Example: map width 200 on a 240 screen
            // gives limit -40 and cameraX -20, leaving 20 pixels on each side.
            cameraX = (short) (cameraLimitX >> 1);
        }
        if (cameraLimitY < 0) {
            cameraY = (short) (cameraLimitY >> 1);
        }
    }

    public GameWorld() {
        // Must run after script loading so that findByName("game_world") finds a session; a failed
        // load makes getVm fail here.
        instance = this;
        ScriptSession.loadScript("game_world", (byte) 0);
        commandChannel = ScriptSession.findByName("game_world").getVm();
        DeviceService.attach(commandChannel);
        (eventHub = new EventHub()).bindPanel();
    }

    public static void render(Graphics g, int x, int y) {
        if (renderer == null) {
            return;
        }
        renderer.drawView(g, cameraX, cameraY);
        eventHub.paint(g, 0, 99);
    }

    public static void updateWorld() {
        // Unit packets wait here until the world is ready; 193-195 are read in their handlers'
        // file order (nothing else says which is which).
        while (incomingMessages.size() > 0) {
            DataPacket packet = (DataPacket) incomingMessages.elementAt(0);
            incomingMessages.removeElementAt(0);
            if (packet.type == 193) GameUtil.handleStateChange(packet);
            else if (packet.type == 194) GameUtil.handleStateBatch(packet);
            else GameUtil.handleUnitDelta(packet);
        }
        // Queued actors are split so that only those reporting isIdle are removed this frame;
        // the rest stay queued for a later frame.
        int i = pendingActors.size();
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        for (int j = 0; j < i; ++j) {
            final Actor actor = (Actor) pendingActors.elementAt(j);
            if (actor.isIdle()) {
                vector.addElement(actor);
            } else {
                vector2.addElement(actor);
            }
        }
        int removeCount = vector.size();
        for (int j = 0; j < removeCount; ++j) {
            // Passing true keeps the key lookup entry while another actor still shares the same
            // type and id.
            removeActor((Actor) vector.elementAt(j), true);
        }
        pendingActors = vector2;
        // Priority sorting is quadratic, so it runs only every tenth frame.
        if (GameConfig.tickCount % 10 == 0) {
            sortCharacters();
        }
        if (renderer != null) {
            renderer.buildRenderCommands(cameraX, cameraY);
        }
        // Size is re-read every pass, so actors added during an update are also updated this
        // frame.
        for (int j = 0; j < allActors.size(); ++j) {
            final Actor actor2 = (Actor) allActors.elementAt(j);
            actor2.update();
        }
        final Enumeration elements = spriteById.elements();
        while (elements.hasMoreElements()) {
            ((MenuItem) elements.nextElement()).update();
        }
        for (int j = 0; j < effects.size(); ++j) {
            final ExitScreen exitScreen = (ExitScreen) effects.elementAt(j);
            exitScreen.update();
        }
        // The index is stepped back after a removal so the next element is not skipped.
        for (int j = 0; j < dynamicActors.size(); ++j) {
            final Actor actor3 = (Actor) dynamicActors.elementAt(j);
            actor3.update();
            if (actor3.removed) {
                actor3.notifyChildren();
                dynamicActors.removeElementAt(j--);
            }
        }
        DeviceService.tick();
        eventHub.tick();
    }

    public static void processMessage() {
        final DataPacket currentPacket;
        // Dispatches on packet type. Unlisted types are dropped; 193 to 195 and 2382 are queued
        // for later handling instead of being handled now.
        switch ((currentPacket = GameConfig.currentPacket).type) {
            case -1: {
                currentPacket.readInt();
                currentPacket.readShort();
                final String s2;
                s2 = currentPacket.readString();
                System.out.println(new StringBuffer().append(
                                "Unhandled Error found by GameWorld java: ").append(s2).toString());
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
            case 104: {
                // Type 104 only dumps the packet bytes as hex to the console.
                currentPacket.rewind();
                System.out.println("length=" + currentPacket.data.length);
                for (int i = 0; i < currentPacket.data.length; ++i) {
                    System.out.print("0x" + Integer.toHexString(currentPacket.data[i] & 0xFF));
                    System.out.print(",");
                }
                System.out.println();
                break;
            }
            default:
                break;
        }
    }

    public static int resolveMovement(int startX, int startY, int width, int height, int dir, int maxDistance,
                                      int endX, int endY) {
        int distance = maxDistance;
        int direction = dir;
        int[] boundary = null;
        // Lazily builds the four regions lying outside the map, as x, y, width, height
        if (boundaries == null) {
            (boundaries = new int[4][])[0] = new int[] { -536870912, currentMap.height - 1, 536870911,
                    536870911 };
            boundaries[2] = new int[] { -536870912, -536870912, 0, 536870911 };
            boundaries[1] = new int[] { currentMap.width - 1, -536870912, 536870911, 536870911 };
            boundaries[3] = new int[] { -536870912, -536870912, 536870911, 0 };
            for (int l = 0; l < boundaries.length; ++l) {
                final int[] array = boundaries[l];
                // Converts the far corner into a size, e.g. width 536870911 - (-536870912) =
                // 1073741823, which still fits in an int.
                array[2] -= boundaries[l][0];
                final int[] array2 = boundaries[l];
                array2[3] -= boundaries[l][1];
            }
        }
        // Only directions 0 to 3 have an edge region; any other direction leaves boundary null and
        // allows zero distance.
        switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3: {
                boundary = boundaries[direction];
                break;
            }
        }
        int[] boundary2 = boundary;
        boundary = boundary2;
        boundary2 = boundary;
        if (boundary != null) {
            // The edge is only measured against when the start rectangle is already touching or
            // past it (distance <= 0); otherwise maxDistance is kept.
            if (GameUtil.distanceToEdge(boundary2[0], boundary2[1], boundary2[2], boundary2[3], startX,
                    startY, width, height, dir) <= 0) {
                distance = GameUtil.distanceToEdge(boundary2[0], boundary2[1], boundary2[2], boundary2[3],
                        endX, endY, width, height, dir);
            }
        } else {
            distance = 0;
        }
        int distance2;
        // The result is clamped to 0..maxDistance before the renderer sweeps against tiles and
        // then shapes, each pass able only to shorten the distance.
        if ((distance2 = distance) > maxDistance) {
            distance2 = maxDistance;
        } else if (distance2 < 0) {
            distance2 = 0;
        }
        // Uses renderer without a null check, so it must run only while a map is loaded.
        final int sweepDistance = renderer.sweepDistance(startX, startY, width, height, dir, endX, endY,
                distance2);
        return renderer.sweepDistanceShapes(startX, startY, width, height, dir, endX, endY, sweepDistance);
    }

    public static Fixture findKindThreeActor(byte kind, int idOrType) {
        return (Fixture) findActorByKey(3, idOrType);
    }

    public static Fixture getFixtureById(int id) {
        return (Fixture) findActorById(id);
    }

    public static Character getCharacterById(int id) {
        return (Character) findActorById(id);
    }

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

    public static void queueActor(Actor actor) {
        if (actor == null) {
            return;
        }
        pendingActors.addElement(actor);
    }

    public static void removeActor(Actor actor, boolean particlesOnly) {
        if (actor == null) {
            return;
        }
        if (actor.parent != null) {
            actor.parent.removeChild(actor);
        }
        actor.removeAllChildren();
        // With particlesOnly the whole actor list is scanned in O(n^2) for a pair that includes
        // this actor and shares its type and id.
        if (particlesOnly) {
            // The key is kept while another actor shares this actor's type and id; a key that finds
            // this actor is handed to that one.
            final int size = allActors.size();
            boolean duplicateFound = false;
            int l = 0;
            while (l < size) {
                final Actor actor2 = (Actor) allActors.elementAt(l);
                int j = l + 1;
                while (true) {
                    if (j >= size) {
                        break;
                    }
                    final Actor actor5 = (Actor) allActors.elementAt(j);
                    if (!(actor2.kind == actor5.kind) || !(actor2.gridIndex == actor5.gridIndex)
                            || (actor2 != actor && actor5 != actor)) {
                        ++j;
                    } else {
                        duplicateFound = true;
                        if (actorsByKey.get(GameUtil.packKey(actor.kind, actor.gridIndex)) == actor) {
                            actorsByKey.put(GameUtil.packKey(actor.kind, actor.gridIndex),
                                    actor2 == actor ? actor5 : actor2);
                        }
                        break;
                    }
                }
                if (duplicateFound) {
                    break;
                }
                ++l;
            }
            if (!duplicateFound) {
                actorsByKey.remove(GameUtil.packKey(actor.kind, actor.gridIndex));
            }
        } else {
            actorsByKey.remove(GameUtil.packKey(actor.kind, actor.gridIndex));
        }
        // Lookup by handle and the list entry are always dropped, whatever happened to the key
        // entry.
        allActors.removeElement(actor);
        actorsById.remove(new Integer(actor.gridSize));
        // Assumes player is set; a removed actor is never left as the player's target.
        if (player.target == actor) {
            player.releaseTarget();
        }
        actor.notifyChildren();
    }

    private static void sortCharacters() {
        // Selection-style pass over characters only, putting the highest priority first; actors of
        // other types keep their slots.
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
                    final Character character2;
                    if (((character2 = (Character) other).priority) > character.priority) {
                        allActors.setElementAt(character2, i);
                        allActors.setElementAt(character, j);
                        character = character2;
                    }
                }
                ++j;
            }
        }
    }

    /**
     * Registers the actor in all three indexes. A later actor with the same type and id replaces
     * the earlier one in actorsByKey.
     */
    public static void registerActor(Actor actor) {
        allActors.addElement(actor);
        actorsByKey.put(GameUtil.packKey(actor.kind, actor.gridIndex), actor);
        actorsById.put(new Integer(actor.gridSize), actor);
    }

    public static void dispatchMessageQueued(DataPacket packet) {
        packet.finishWriting();
        packet.rewind();
        packet.flagged = false;
        RequestTask.requestQueue.addElement(packet);
    }

    public static void loadMap() {
        try {
            renderer = null;
            final Vector vector = new Vector();
            // Before a map change, characters not marked spawnedAtLoad are removed, while marked
            // ones are only flagged pendingRemove. Fixtures of type 3 or 5 are removed when the
            // map number in the id bits above 12 matches the current map.
            for (int i = 0; i < allActors.size(); ++i) {
                Actor actor = (Actor) allActors.elementAt(i);
                byte b = (byte) (actor.kind);

                int j = (int) (actor.gridIndex);
                if (b == 1) {
                    if (((Character) actor).spawnedAtLoad) {
                        actor.pendingRemove = true;
                    } else {
                        vector.addElement(actor);
                    }
                } else if ((b == 3 || b == 5) &&
                        currentMap != null &&
                        currentMap.mapId == j >> 12) {
                    vector.addElement(actor);
                }
            }
            for (int j = 0; j < vector.size(); ++j) {
                removeActor((Actor) vector.elementAt(j), false);
            }
            effects.removeAllElements();
            spriteById.clear();
            player.releaseTarget();
            // The low four bits of mapSeed pick the resource, e.g. seed 0x23 loads "/3.m".
            int mapFile = mapSeed & 0xf;
            AppContext currentContext = mapArchive;
            ByteArrayInputStream bytes = new ByteArrayInputStream(GameUtil.gunzip(currentContext.getEntry(new StringBuffer().append("/").append(mapFile).append(".m").toString())));
            DataInputStream data = new DataInputStream(bytes);
            Tileset map = new Tileset(currentContext);
            map.load(data);
            // The archive flags are shifted above the low four bits of the map id.
            map.mapId = map.mapId | (currentContext.mapFlags << 4);
            currentMap = map;
            renderer = new WorldMap(currentMap);
            // The archive and map context are dropped once loaded, so reading another map needs a
            // new mapArchive.
            mapArchive = null;
            currentMap.context = null;
            player.stopMoving();
            player.clearQueue();
            player.mover.setMapId(currentMap.mapId);
            player.mover.setMapSlot(spawnPoint);
            player.releaseTarget();
            player.mover.setPosition(spawnX, spawnY);
            // The boundary cache is sized from the old map, so it must be rebuilt.
            boundaries = null;
            eventHub.phase = 1;
            dispatchEvent(20, null, "game_panel", "GameNotify");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setSpawnData(int seed, int point, int x, int y) {
        mapSeed = seed;
        spawnPoint = point;
        spawnX = x;
        spawnY = y;
    }
}
