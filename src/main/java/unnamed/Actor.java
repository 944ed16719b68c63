/*
 * Base state for a map unit driven by the script VM: position and animation live in its Actor2
 * mover, beside stats, a property table, timers and child actors kept in formation. Movement takes
 * two forms: setPath fills childQueue with fixed points walked while following is set, and
 * planRoute fills waypoints from the renderer's grid path, walked while moving is set. update is
 * the per-tick driver that advances timers, steps the active route and counts idle ticks. Changes
 * are reported through sendCommand, which locks session, so session must be assigned before any
 * command is sent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor implements KeyValueStore {
    /**
     * Command data kept by planRoute; it is sent as 10120 when the route ends without
     * keepFollowing, or as 10121 when the player replans.
     */
    protected int[] pendingPath;
    /**
     * Waypoint the mover was last sent toward; lets followWaypoints skip reissuing moveTowards for
     * the same point.
     */
    private short[] pathCells;
    protected CommandChannel session;
    protected boolean paused;
    protected boolean selectable = true;
    /**
     * Speed for planned routes; stopMoving resets it to the mover's base speed.
     */
    private int routeSpeed;
    protected boolean locked;
    public int moveAnim;
    public int moveEndAnim;
    public int pathAnim;
    public int pathEndAnim;
    public int stepSize;
    public int idleAnim;
    public int pathIdleAnim;
    /**
     * Ticks counted in update since the mover was last active, applied an animation or was hidden.
     */
    private int idleTicks;
    public int depth;
    public int extraX;
    public int extraY;
    public String title;
    public boolean moving;
    /**
     * Speed for the setPath queue; clearQueue resets it to the mover's base speed.
     */
    private int queueSpeed;
    /**
     * Radius at which a planned route counts as arrived; 0 turns the distance test off.
     */
    private int arriveDistance;
    /**
     * short[] {x, y} pixel points from planRoute; the first element is the next target and the
     * last is the route's end.
     */
    private Vector waypoints = new Vector();
    private boolean keepFollowing;
    protected boolean hidden;
    public boolean titleSet = false;
    /**
     * Id of the actor being chased, or -1 for none.
     */
    private int followTargetId;
    public boolean blocking;
    public int speed;
    public byte team;
    public boolean interactive;
    protected boolean active;
    protected int subState;
    public boolean following;
    public boolean needsRedraw = false;
    public Hashtable properties = new Hashtable();
    /**
     * int[] {x, y} points queued by setPath and walked in order by update.
     */
    public Vector childQueue = new Vector();
    /**
     * While any entry is present, planRoute refuses to plan.
     */
    public Hashtable listeners = new Hashtable();
    public String[] tokens;
    public boolean silentMove = false;
    public boolean keepPath = false;
    public int[] lastPos = null;
    public Actor2 mover;
    public boolean collidable;
    public Object[] payload = null;
    public Actor parent;
    public int maxSteps;
    /**
     * SpriteAnimation values; update advances each one per tick, and paintTimers draws them.
     */
    public Hashtable timers = new Hashtable();
    public boolean removed;
    public boolean dead;
    public boolean marked;
    public boolean ready;
    public boolean detailRequested;
    public boolean pendingRemove;
    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int morale;
    public int level;
    public short unitFlags;// the unit's flag bits as the server last sent them
    public int[] colors;
    public boolean highlighted;
    /**
     * Queue point the mover was last sent toward, so update does not resend the same move.
     */
    private int[] lastTarget;
    /**
     * Set by layoutChildren when a child had to head for the parent's position. It persists across
     * calls and sends later children there too, until a child is found standing on the parent.
     */
    private boolean blockedMove;
    /**
     * Holds at most tileOffsets.length / 2 actors, because layoutChildren reads two offsets per
     * child.
     */
    private Vector children = new Vector();
    public byte kind;
    public int typeId;
    public int unitId;
    public int[] lastBounds = null;
    /**
     * Example: "Lu|a|b" gives title "Lu" and tokens from splitting "a|b" on '|'; without a pipe
     * the whole string is the title.
     */
    public final void setTitle(String itemName)
    {
        title = itemName;
        titleSet = true;
        int bracketIndex;
        if ((bracketIndex = title.indexOf('|')) >= 0)
        {
            // extracts everything before the pipe as the title
            title = itemName.substring(0, bracketIndex);
            // rest of the pipe is split on '|' and stored in tokens
            tokens = GameUtil.split(itemName.substring(bracketIndex + 1), '|');
        } else
            tokens = null;
    }

    /**
     * The mover starts with base speed 45, direction and facing 0, animation on and auto attack
     * off. session is left unset here.
     */
    protected Actor(int kind, int typeId, int unitId) {
        this.kind = (byte) kind;
        this.typeId = typeId;
        this.unitId = unitId;
        title = "未知";
        mover = new Actor2(this);
        mover.setBaseSpeed(45);
        paused = false;
        mover.setDirection(0);
        mover.setFacing(0);
        mover.setAnimated(true);
        mover.setAutoAttack(false);
    }

    /**
     * Rejects null, this actor's own parent, a child already present, and any child once the
     * offset table is full. An accepted child first leaves its old parent, then the formation is
     * laid out again.
     */
    public final boolean addChild(Actor child) {
        if (child != null
                && children.size() < (GameUtil.tileOffsets.length >> 1)
                && child != parent
                && !children.contains(child)) {
            if (child.parent != null) {
                child.parent.removeChild(child);
            }

            children.addElement(child);
            child.parent = this;
            layoutChildren();
            return true;
        }
        return false;
    }

    public final void removeChild(Actor child) {
        child.parent = null;
        children.removeElement(child);
    }

    public final void removeAllChildren() {
        int size = children.size();
        for (int i = 0; i < size; i++) {
            ((Actor) children.elementAt(i)).parent = null;
        }
        children.removeAllElements();
    }

    /**
     * Places children on this actor's map slot in a formation behind it. With exactly two
     * children, spacing on one axis halves from 20 to 10. Direction 0, posX 100 and cornerSignY[0]
     * of -1 give entryX 90. Child i reads tileOffsets[2i] and [2i+1], swapped for directions other
     * than 0 and 3.
     */
    final void layoutChildren() {
        int count = children.size();
        if (count > 0) {
            int forward = 20, sideways = 20;
            if (this.mover.getDirection() == 0 || this.mover.getDirection() == 3) {
                forward = count == 2 ? 10 : 20;
                sideways = 20;
            } else {
                forward = 20;
                sideways = count == 2 ? 10 : 20;
            }
            int entryX = mover.getPosX() + forward * GameUtil.cornerSignY[this.mover.getDirection() << 1];
            int entryY = mover.getPosY() + sideways * GameUtil.cornerSignY[(mover.getDirection() << 1) + 1];
            for (int i = 0; i < count; i++) {
                Actor child;
                // Only children on the same map slot as this actor are arranged; others are left
                // where they are.
                if ((child = (Actor) children.elementAt(i)).mover.getMapSlot() == this.mover.getMapSlot()) {
                    // A child standing exactly on the parent ends the whole pass and clears
                    // blockedMove, so the remaining children are not moved on this call.
                    if (child.mover.getPosX() == child.parent.mover.getPosX()
                        && child.mover.getPosY() == child.parent.mover.getPosY()) {
                        this.blockedMove = false;
                        return;
                    }
                    int nextX = entryX + GameUtil.tileOffsets[(i << 1)
                            + (mover.getDirection() == 0 || mover.getDirection() == 3 ? 0 : 1)]
                        * GameUtil.cornerSignX[mover.getDirection() << 1];
                    int nextY = entryY + GameUtil.tileOffsets[(i << 1)
                            + (mover.getDirection() == 0 || mover.getDirection() == 3 ? 1 : 0)]
                        * GameUtil.cornerSignX[(mover.getDirection() << 1) + 1];
                    // Nothing is sent when the child already stands on its slot.
                    if (child.mover.getPosX() != nextX || child.mover.getPosY() != nextY) {
                        // A child on a cell the renderer reports as unwalkable is sent to the
                        // parent's position instead of its slot, and every later child follows it
                        // there.
                        if (!(GameWorld.renderer.isWalkable(child.mover.getPosX(),
                                child.mover.getPosY()))
                            || blockedMove) {
                            child.mover.moveTowards(child.parent.mover.getPosX(), child.parent.mover.getPosY(),
                                child.moveAnim, child.moveEndAnim, child.mover.getBaseSpeed(), this);
                            blockedMove = true;
                        } else
                            child.mover.moveTowards(nextX, nextY, child.moveAnim, child.moveEndAnim,
                                child.mover.getBaseSpeed(), this);
                    }
                }
            }
        }
    }

    /**
     * Removes this actor as a ResourceCache listener for each of the mover's effect names, then
     * sends command 10180.
     */
    public final void notifyChildren() {
        Vector names = mover.getEffectNames();
        for (int i = 0; i < names.size(); i++) {
            ResourceCache.removeListener(this, (String) names.elementAt(i), false);
        }
        sendCommand(10180, null);
    }

    /**
     * Locks this actor and then the session, so both register calls and the GameCommand call run
     * as one step for other users of the session. The arguments are the actor's handle, the verb
     * and the handle registered for data, which may be null.
     */
    public final synchronized void sendCommand(int verb, Object data) {
        synchronized (session) {
            session.callByName("GameCommand", new int[]{session.register(this), verb, session.register(data)});
        }
    }

    /**
     * Requests one resource per entry, with this actor as the requester.
     */
    public final void addCommands(String[] verbs) {
        for (int i = 0; i < verbs.length; i++) {
            ResourceCache.requestResource(this, verbs[i]);
        }
    }

    public final void setEffectTexts(String value, String[] attributes) {
        int count = attributes.length;
        for (int i = 0; i < count; i++) {
            mover.setEffectText(value, attributes[i]);
        }
    }

    /**
     * Stops at the first missing name; an empty array gives true.
     */
    public final boolean containsAllEffects(String[] names) {
        boolean all = true;
        for (int i = 0; i < names.length; i++) {
            if (!(mover.containsEffect(names[i]))) {
                all = false;
                break;
            }
        }
        return all;
    }

    public void setSelectedNet(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public final boolean isSelectable() {
        return selectable;
    }

    /**
     * Returns 13 slots: direction, facing, anim state, mover active, paused, locked, hidden,
     * interactive, directional, subState, moving, then two zeros.
     */
    public final int[] getState() {
        byte direction = mover.getDirection();
        int facing = mover.getFacing();
        int animState = mover.getAnimState();
        int moverActive = mover.isActive() ? 1 : 0;
        int pausedFlag = paused ? 1 : 0;
        int lockedFlag = locked ? 1 : 0;
        int hiddenFlag = hidden ? 1 : 0;
        int interactiveFlag = interactive ? 1 : 0;
        int directional = isDirectional() ? 1 : 0;
        int movingFlag = moving ? 1 : 0;
        return new int[] {direction, facing, animState, moverActive, pausedFlag, lockedFlag, hiddenFlag, interactiveFlag, directional,
                subState, movingFlag, 0, 0};
    }

    public final void setHidden(boolean state) {
        hidden = state;
    }

    public final int getSubState() {
        return subState;
    }

    public final void setSubState(int state) {
        subState = state;
    }

    /**
     * path is flat [x0, y0, x1, y1, ...], and a trailing odd value is ignored. closed appends the
     * start point once so the route returns there. speed is passed on to moveTowards.
     */
    public final void setPath(boolean closed, int speed, int startX, int startY, int[] path) {
        // Any earlier queue is dropped first. Example: path {10, 20, 30, 40}, closed, start (0, 0)
        // queues (10, 20), (30, 40), then (0, 0).
        clearQueue();
        for (int i = 0; i < (path.length >> 1); i++) {
            childQueue.addElement(new int[] {path[i << 1], path[(i << 1) + 1]});
        }
        if (closed) {
            childQueue.addElement(new int[] {startX, startY});
        }
        queueSpeed = speed;
        following = true;
    }

    public final void setPaused(boolean state) {
        // Keeps the current direction and lock but passes active as false, so the mover is also
        // deactivated.
        applyState(mover.getDirection(), false, state, locked);
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setEffectStatsAll(String attr, int prog, int[] queue, int pos, int[] anim) {
        int count = queue.length;
        for (int i = 0; i < count; i++) {
            mover.setEffectStats(attr, prog, queue[i], pos, anim[i]);
        }
    }

    /**
     * A new direction also resets facing. Commands 10040 and 15050 go out once, and only when at
     * least one value changed.
     */
    public final void applyState(int direction, boolean active, boolean paused, boolean locked) {
        boolean changed = false;
        if (mover.getDirection() != direction) {
            mover.setDirection(direction);
            mover.setFacing(direction);
            changed = true;
        }
        if ((mover.isActive() != active) || (this.locked != locked)) {
            this.locked = locked;
            mover.setActive(active);
            changed = true;
        }
        if (this.paused != paused) {
            this.paused = paused;
            changed = true;
        }
        if (changed) {
            sendCommand(10040, null);
            sendCommand(15050, null);
        }
    }

    public final Object get(String key) {
        return properties.get(key);
    }

    public final void put(String key, Object value) {
        properties.put(key, value);
    }

    public final void remove(String key) {
        properties.remove(key);
    }

    /**
     * Idle means the mover is not busy and no timer reports shouldRepeat; an empty timer table
     * counts as idle.
     */
    public final boolean isIdle() {
        if (!mover.isBusy() && timers.size() == 0) {
            return true;
        }
        if (!mover.isBusy()) {
            Enumeration timers;
            for (timers = this.timers.elements(); timers.hasMoreElements();) {
                if (((SpriteAnimation) timers.nextElement()).shouldRepeat())
                {
                    return false;
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Runs each tick while moving. The follow target's live position replaces the route's end
     * point only for the arrival test; the mover still walks the stored waypoints.
     */
    private void followWaypoints() {
        if (waypoints.size() > 0) {
            // A copy, so writing the target's position into it leaves the stored end point
            // unchanged.
            short[] waypoint = {((short[]) waypoints.lastElement())[0], ((short[]) waypoints.lastElement())[1]};
            Actor actor = null;
            if (followTargetId >= 0) {
                actor = GameWorld.findActorById(followTargetId);
                if (actor != null) {
                    waypoint[0] = (short) actor.mover.getPosX();
                    waypoint[1] = (short) actor.mover.getPosY();
                }
            }
            // Arrival by distance counts only when arriveDistance is positive. It ends the mover's
            // leg and drops all remaining waypoints.
            if (arriveDistance > 0
                && GameUtil.distance(mover.getPosX(), mover.getPosY(), waypoint[0], waypoint[1]) <= arriveDistance) {
                mover.mover.finishLeg(true);
                waypoints.removeAllElements();
            } else {
                short[] next = (short[]) waypoints.firstElement();
                // Each reached waypoint is removed and the method recurses. The empty-list
                // handling then runs in the innermost call, and the return stops it from running a
                // second time here.
                if (mover.getPosX() == next[0] && mover.getPosY() == next[1]) {
                    waypoints.removeElementAt(0);
                    followWaypoints();
                    return;
                }
                // moveTowards is sent only when the next waypoint differs from the one in
                // pathCells.
                if (pathCells == null || pathCells[0] != next[0] || pathCells[1] != next[1]) {
                    mover.moveTowards(next[0], next[1], pathAnim, pathEndAnim, routeSpeed, this);
                    pathCells = next;
                }
            }
        }
        if (waypoints.size() == 0) {
            if (!keepFollowing) {
                // pendingPath is read before stopMoving clears it, so the stored command can still
                // go out as 10120.
                int[] pending = pendingPath;
                stopMoving();
                if (pending != null) {
                    sendCommand(10120, pending);
                }
            } else if (followTargetId >= 0) {
                short[] lastPosition = {(short) mover.getPosX(), (short) mover.getPosY()};
                if (waypoints.size() > 0) {
                    lastPosition = (short[]) waypoints.lastElement();
                }
                Actor target = GameWorld.findActorById(followTargetId);
                // With keepFollowing set, a new route is planned only when the target is farther
                // than arriveDistance from this actor. A target that is gone stops movement; a
                // near one leaves the actor waiting with its flags kept.
                if (target == null
                    || GameUtil.distance(lastPosition[0], lastPosition[1], target.mover.getPosX(),
                        target.mover.getPosY()) <= arriveDistance) {
                    if (target == null) {
                        stopMoving();
                    }
                } else {
                    planRoute(mover.getPosX(), mover.getPosY(), target.mover.getPosX(), target.mover.getPosY(),
                        arriveDistance, routeSpeed, followTargetId, pendingPath, keepFollowing);
                }
            } else {
                stopMoving();
            }
        }
    }

    /**
     * Per-tick order: timers advance, then the setPath queue is walked if following, otherwise the
     * planned route if moving, then idle counting.
     */
    public void update() {
        Enumeration timers = this.timers.elements();
        while (timers.hasMoreElements()) {
            ((SpriteAnimation) (timers.nextElement())).advanceFrame();
        }
        if (following) {
            if (childQueue.size() > 0) {
                int[] target = (int[]) childQueue.firstElement();
                // A reached queue point is dropped and followWaypoints runs, which also steps or
                // ends any planned route.
                if (mover.getPosX() == target[0] && mover.getPosY() == target[1]) {
                    childQueue.removeElementAt(0);
                    followWaypoints();
                } else {
                    if (lastTarget == null || lastTarget[0] != target[0] || lastTarget[1] != target[1]) {
                        mover.moveTowards(target[0], target[1], pathAnim, pathEndAnim, queueSpeed, this);
                        lastTarget = target;
                    }
                    if (childQueue.size() == 0) {
                        clearQueue();
                    }
                }
            } else {
                // An empty queue ends following and resets queueSpeed.
                clearQueue();
            }
        } else if (moving) {
            followWaypoints();
        }
        // The idle count restarts while the mover is active, has applied an animation, or the actor
        // is hidden.
        if (mover.isActive() || mover.mover.animationApplied || hidden)
        {
            idleTicks = 0;
        }
        // After idleThreshold ticks, command 10170 sends the idle animation if the current end
        // animation differs, then counting starts over.
        if (idleTicks > GameConfig.idleThreshold) {
            if (moving) {
                if (this.pathEndAnim != pathIdleAnim) {
                    sendCommand(10170, new Integer(pathIdleAnim));
                }
            } else if (this.moveEndAnim != idleAnim) {
                sendCommand(10170, new Integer(idleAnim));
            }
            idleTicks = 0;
        } else
        {
            idleTicks++;
        }
    }

    public abstract void paint(Graphics g, int cameraX, int cameraY);
    public abstract boolean isDirectional();


    /**
     * speed is passed on to moveTowards and followId is the id of the actor to follow, -1 for
     * none. Any listener refuses planning without stopping the current move.
     */
    public final boolean planRoute(int fromX, int fromY, int toX, int toY, int radius, int speed, int followId,
            int[] command, boolean keepFollowing) {
        if (listeners.size() > 0) {
            return false;
        }
        int[] pending;
        // Only the player reports its previous pending command, as 10121, before stopMoving clears
        // it.
        if (this == GameWorld.player && (pending = pendingPath) != null) {
            sendCommand(10121, pending);
        }
        stopMoving();
        // Pixels become grid cells by integer division; for example x 95 with cellW 32 gives
        // column 2.
        int fromCol = fromX / GameWorld.renderer.cellW;
        int fromRow = fromY / GameWorld.renderer.cellH;
        int toCol = toX / GameWorld.renderer.cellW;
        int toRow = toY / GameWorld.renderer.cellH;
        short[][] nodes = GameWorld.renderer.findPath(fromCol, fromRow, toCol, toRow, kind);
        // keepFollowing is set, with moving, even when no path is found.
        if (keepFollowing) {
            moving = (this.keepFollowing = true);
        }
        if (nodes != null) {
            moving = true;
            arriveDistance = radius;
            routeSpeed = speed;
            followTargetId = followId;
            pathCells = null;
            pendingPath = command;
            // Waypoints are the exact start and end pixels with the inner path nodes as cell
            // centres; the first and last grid nodes are skipped. Example: node (3, 1) with
            // 32-pixel cells gives (112, 48).
            waypoints.addElement(new short[] {(short) fromX, (short) fromY});
            for (int j = 1; j < nodes.length - 1; j++) {
                waypoints.addElement(
                    new short[] {(short) (nodes[j][0] * GameWorld.renderer.cellW + GameWorld.renderer.cellW / 2),
                        (short) (nodes[j][1] * GameWorld.renderer.cellH + GameWorld.renderer.cellH / 2)});
            }
            waypoints.addElement(new short[] {(short) toX, (short) toY});
            return true;
        } else {
            return false;
        }
    }

    /**
     * A follow target id of -1 means none. The end animation plays only for non-interactive actors.
     */
    public final void stopMoving() {
        moving = (keepFollowing = false);
        arriveDistance = 0;
        followTargetId = -1;
        routeSpeed = mover.getBaseSpeed();
        waypoints.removeAllElements();
        pathCells = null;
        pendingPath = null;
        mover.mover.finishLeg(!interactive);
        hidden = false;
    }

    /**
     * Counterpart of stopMoving for the setPath queue.
     */
    public final void clearQueue() {
        childQueue.removeAllElements();
        lastTarget = null;
        following = false;
        queueSpeed = mover.getBaseSpeed();
    }

    /**
     * With paintFilter true, only mode-2 timers are drawn directly. With false, modes 0 and 3 are
     * handed to the renderer's animation list with flag false and true, mode 2 is skipped and
     * every other mode is drawn here. World positions are shifted by screenX and screenY.
     */
    public final void paintTimers(Graphics g, int screenX, int screenY, boolean paintFilter) {
        int[] worldBounds = mover.getWorldBounds();
        Enumeration timers = this.timers.elements();
        while (timers.hasMoreElements()) {
            SpriteAnimation timer = (SpriteAnimation) timers.nextElement();
            int locX;
            int locY;
            if (paintFilter) {
                if (timer.getPaintMode() != 2) {
                    continue;
                }
                locX = resolveX(timer.getAnchor(), worldBounds);
                locY = resolveY(timer.getAnchor(), worldBounds);
            } else {
                locX = resolveX(timer.getAnchor(), worldBounds);
                locY = resolveY(timer.getAnchor(), worldBounds);
                if (timer.getPaintMode() == 0) {
                    GameWorld.renderer.addAnimation(timer, locX - screenX, locY - screenY, false);
                    continue;
                }
                if (timer.getPaintMode() == 3) {
                    GameWorld.renderer.addAnimation(timer, locX - screenX, locY - screenY, true);
                    continue;
                }
                if (timer.getPaintMode() == 2) {
                    continue;
                }
            }
            timer.draw(g, locX - screenX, locY - screenY);
        }
    }

    /**
     * Anchor bits, with the first match in this order winning: 0x8 adds worldBounds[2], 0x10 adds
     * half of it, 0x40 uses the mover's x, otherwise worldBounds[0]. Example: worldBounds[0] of 10
     * and [2] of 40 with 0x10 gives 30.
     */
    private int resolveX(int mode, int[] worldBounds) {
        int locX = worldBounds[0];
        if ((mode & 0x8) != 0) {
            locX += worldBounds[2];
        } else if ((mode & 0x10) != 0) {
            locX += worldBounds[2] >> 1;
        } else if ((mode & 0x40) != 0) {
            locX = mover.getPosX();
        }
        return locX;
    }

    /**
     * Same scheme for y: 0x2 adds worldBounds[3], 0x20 adds half of it, 0x80 uses the mover's y,
     * 0x100 subtracts the caption height.
     */
    private int resolveY(int mode, int[] worldBounds) {
        int locY = worldBounds[1];
        if ((mode & 0x2) != 0) {
            locY += worldBounds[3];
        } else if ((mode & 0x20) != 0) {
            locY += worldBounds[3] >> 1;
        } else if ((mode & 0x80) != 0) {
            locY = mover.getPosY();
        } else if ((mode & 0x100) != 0) {
            locY -= mover.getCaptionHeight();
        }
        return locY;
    }
}
