/*
 * Drives the player's selector actor each update: it reads direction keys, sends a fire command to
 * the target, drops a target that is lost or out of range while moving and asks GameWorld.renderer
 * for another, then reports position and state through GameUtil. Every target change goes through
 * assignTarget, which tells eventHub the new target's kind and index and sends 10100 to the old
 * and new targets. The needsRetarget and retargetPending flags carry retarget requests between
 * calls. The static biases are shared tuning values set together by applyConfig.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TargetSelector extends Actor {
	private static final int DIR_DOWN  = 0;
	private static final int DIR_RIGHT = 1;
	private static final int DIR_LEFT  = 2;
	private static final int DIR_UP    = 3;

	/**
	 * Shared tuning values for every selector, replaced together by applyConfig: the amounts
	 * subtracted from a candidate's distance in the renderer's nearby list and in its pick list, for
	 * ready and other fixtures (kinds 3 and 5), ready actors, and other actors missing from or
	 * found in GameWorld.entityTable.
	 */
	public static int nearbyReadyFixtureBias = 32;
	public static int nearbyFixtureBias      = 16;
	public static int nearbyReadyBias        = 0;
	public static int nearbyUnknownBias      = 0;
	public static int nearbyKnownBias        = 0;
	public static int pickReadyFixtureBias   = 40;
	public static int pickFixtureBias        = 16;
	public static int pickReadyBias          = 120;
	public static int pickUnknownBias        = 0;
	public static int pickKnownBias          = 0;

	/**
	 * -1 matches no direction; 0 to 3 match the DIR constants in update's strictMode checks.
	 */
	private int heldDirection = -1;
	private boolean strictMode = false;
	private boolean autoTarget = true;
	private boolean autoFire  = true;

	/**
	 * Changed through assignTarget or releaseTarget so eventHub and the targets are told.
	 */
	public Actor target;
	public byte roleType;
	/**
	 * Set when the target is lost or out of range; a moving update then asks the renderer for one.
	 */
	private boolean needsRetarget;
	private boolean fastMode;
	/**
	 * Minimum time between position sends, taken from GameConfig by create and setFastMode.
	 */
	private int updateInterval;
	private int lastSendTime;
	/**
	 * lastX and lastY hold the position of the last send, for measuring movement against
	 * GameConfig.moveThreshold.
	 */
	private int lastX;
	private int lastY;
	/**
	 * True after a send made while moving, so stopping forces one more send.
	 */
	private boolean wasMoving;
	/**
	 * Set by a direction key press; makes retargetNext try findTarget(false) before cycling.
	 */
	private boolean retargetPending;
	public boolean teamPanelOpen;

	private TargetSelector(int kind, int id) {
		super(0, id, id);
	}

	public static TargetSelector create(int id, String name) {
		TargetSelector ts = new TargetSelector(0, id);
		ts.setTitle(name);

		// A session named game_role must exist, since its vm is taken without a null check.
		ScriptSession gameRole = ScriptSession.findByName("game_role");
		ts.session = gameRole.getVm();
		// Sends 10005 with the id and 10010 before marking ready; needsRetarget is set so the
		// first moving update picks a target.
		ts.sendCommand(10005, new Integer(id));
		ts.sendCommand(10010, null);
		ts.needsRetarget = true;
		ts.ready = true;

		ts.updateInterval = GameConfig.normalInterval;
		GameConfig.resources.cache.refresh();
		return ts;
	}

	public final void selectById(int targetId) {
		Actor actor = GameWorld.findActorById(targetId);
		// Unknown ids and the selector itself are ignored.
		if (actor == null || actor == this) return;

		// A current target marked removed blocks the change, and needsRetarget then stays as it
		// was.
		if (target == null || !target.removed) {
			assignTarget(actor);
			needsRetarget = false;
		}
	}

	public static boolean isTargetable(Actor actor) {
		// True only for kind 1 actors on the player's team that are not removed.
		return GameWorld.player.team == actor.team
				&& actor.kind == 1
				&& !actor.removed;
	}

	public static boolean isVarSelectMode() {
		return GameUtil.getGlobalInt("varSelectMode") == 0;
	}

	private void retargetNext() {
		needsRetarget = false;
		if (GameWorld.renderer != null) {
			// After a direction press, findTarget(false) is preferred; if it returns the current
			// target, the next one after it is taken.
			if (retargetPending) {
				Actor candidate = GameWorld.renderer.findTarget(false);
				if (candidate != target) {
					assignTarget(candidate);
				} else {
					assignTarget(GameWorld.renderer.findNextTarget(target));
				}
			} else {
				assignTarget(GameWorld.renderer.findNextTarget(target));
			}
		} else {
			// Without a renderer the target is cleared.
			assignTarget(null);
		}
		retargetPending = false;
	}

	public final void selectNext() {
		needsRetarget = false;
		if (GameWorld.renderer != null) {
			// An action target wins; otherwise cycles past the current target.
			Actor candidate = GameWorld.renderer.findActionTarget();
			if (candidate != null) {
				assignTarget(candidate);
			} else {
				assignTarget(GameWorld.renderer.findNextTarget(target));
			}
		} else {
			assignTarget(null);
		}
		retargetPending = false;
	}

	public final Actor pickNext() {
		needsRetarget = false;
		retargetPending = false;
		Actor candidate = null;
		if (GameWorld.renderer != null) {
			// A null result keeps the current target, yet null is still returned, so null can mean
			// no change.
			candidate = GameWorld.renderer.findSelectedTarget();
			if (candidate != null) {
				assignTarget(candidate);
			}
		} else {
			assignTarget(null);
		}
		return candidate;
	}

	public final void handleLastAttacker() {
		if (!isVarSelectMode()) {
			// A recorded attacker is used once: the global is removed before selecting it. If
			// selectById ignores the id, no retarget follows.
			int attacker = GameUtil.getGlobalInt("varLastAttacker");
			if (attacker != 0) {
				GameUtil.removeGlobal("varLastAttacker");
				selectById(attacker);
				return;
			}
		}
		retargetNext();
	}

	public final void setNeedsRetarget(boolean v) {
		needsRetarget = v;
	}

	public final int getTargetType() {
		// The target getters return -1, or null for the name, when there is no target.
		return target != null ? target.kind : -1;
	}

	public final int getTargetIndex() {
		return target != null ? target.typeId : -1;
	}

	public final String getTargetName() {
		return target != null ? target.title : null;
	}

	public final Actor getTarget() {
		return target;
	}

	public final int getTargetState() {
		return target != null ? target.getSubState() : -1;
	}

	public final void setStrictMode(boolean v) {
		strictMode = v;
	}

	public final boolean isAutoTarget() {
		return autoTarget;
	}

	public final void setAutoTarget(boolean v) {
		autoTarget = v;
	}

	public final boolean isAutoFire() {
		return autoFire;
	}

	public final void setAutoFire(boolean v) {
		autoFire = v;
	}

	public final void clearTarget() {
		releaseTarget();
	}

	public final void setTargetById(int targetId) {
		Actor candidate = GameWorld.findActorById(targetId);
		// With a renderer the actor must also pass WorldMap.isValidTarget; an unknown or rejected
		// id clears the target without setting needsRetarget.
		if (GameWorld.renderer != null) {
			candidate = WorldMap.isValidTarget(candidate);
		}
		assignTarget(candidate);
	}

	/**
	 * Parameters map in order onto the five nearby biases, then the five pick biases.
	 */
	public static void applyConfig(int nearbyReadyFixture, int nearbyFixture, int nearbyReady, int nearbyUnknown,
			int nearbyKnown, int pickReadyFixture, int pickFixture, int pickReady, int pickUnknown, int pickKnown) {
		nearbyReadyFixtureBias = nearbyReadyFixture;
		nearbyFixtureBias      = nearbyFixture;
		nearbyReadyBias        = nearbyReady;
		nearbyUnknownBias      = nearbyUnknown;
		nearbyKnownBias        = nearbyKnown;
		pickReadyFixtureBias   = pickReadyFixture;
		pickFixtureBias        = pickFixture;
		pickReadyBias          = pickReady;
		pickUnknownBias        = pickUnknown;
		pickKnownBias          = pickKnown;
	}

	public final void setHeldDirection(int direction) {
		heldDirection = direction;
	}

	public final void paint(Graphics g, int cx, int cy) {
		// paintTimers runs with true before the mover is drawn and with false after it.
		paintTimers(g, cx, cy, true);
		mover.paint(g, cx, cy);
		paintTimers(g, cx, cy, false);
	}

	private void assignTarget(Actor candidate) {
		// The same target does nothing, so repeated calls send no events.
		if (candidate != target) {
			byte kind = -1;
			int index = -1;
			if (candidate != null) {
				// Only kinds 1 and 3 report kind and typeId; e.g. kind 3 with typeId 7 sends {3,
				// 7}, while null or any other kind sends {-1, -1}.
				switch (candidate.kind) {
				case 1:
				case 3:
					kind = candidate.kind;
					index = candidate.typeId;
					break;
				}
			}
			GameWorld.eventHub.sendCommand(15020, new int[] { kind, index });

			// The old target gets 10100 with 0 before the new one gets 10100 with 1.
			if (target != null) {
				target.sendCommand(10100, new Integer(0));
			}
			if (candidate != null) {
				candidate.sendCommand(10100, new Integer(1));
			}
			target = candidate;
		}
	}

	public final void update() {
		super.update();
		mover.update();

		// While dead or while ScriptSession.loadState is not -1, keys are not read and only state
		// is sent.
		if (dead || ScriptSession.loadState != -1) {
			sendInputState(mover.isActive(), paused, mover.getDirection());
			return;
		}

		byte direction = mover.getDirection();
		boolean moveStarted = false;
		// Captured before input handling and passed unchanged to sendInputState and applyState.
		boolean pausedState = paused;
		boolean lockedState = locked;

		// With strictMode, each direction also takes its digit key or the held direction; its
		// other key counts always. The first match wins, so only one direction is taken per tick.
		if (autoTarget) {
			// The digit key's consumeKey is called even without strictMode, as it is evaluated
			// before strictMode; keys of a later branch are only checked when earlier branches
			// fail.
			if ((RequestTask.consumeKey(19, false) || heldDirection == 0) && strictMode
					|| RequestTask.consumeKey(1, false)) {
				direction = DIR_DOWN;
				moveStarted = true;
			} else if ((RequestTask.consumeKey(15, false) || heldDirection == 2) && strictMode
					|| RequestTask.consumeKey(2, false)) {
				direction = DIR_LEFT;
				moveStarted = true;
			} else if ((RequestTask.consumeKey(17, false) || heldDirection == 1) && strictMode
					|| RequestTask.consumeKey(3, false)) {
				direction = DIR_RIGHT;
				moveStarted = true;
			} else if ((RequestTask.consumeKey(13, false) || heldDirection == 3) && strictMode
					|| RequestTask.consumeKey(0, false)) {
				direction = DIR_UP;
				moveStarted = true;
			}
		}

		// consumeKey(4, true) is called before the target check, so the key is checked even
		// without a target.
		if (autoFire && RequestTask.consumeKey(4, true) && target != null) {
			target.sendCommand(10140, null);
		}

		if (moveStarted) {
			retargetPending = true;
		}

		// Loss and range checks run only while moving, so a still selector keeps a far target.
		if (mover.isActive() || moving) {
			if (target == null || target == this || target.hidden) {
				needsRetarget = true;
			} else {
				int dist = GameUtil.distance(target.mover.getPosX(), target.mover.getPosY(),
						mover.getPosX(), mover.getPosY());
				// Beyond GameConfig.selectRange the target is dropped and a new one sought in the
				// same update.
				if (dist > GameConfig.selectRange) {
					assignTarget(null);
					needsRetarget = true;
				}
			}
			if (needsRetarget) {
				Actor candidate = null;
				if (GameWorld.renderer != null) {
					// Without a renderer candidate stays null, which clears the target.
					candidate = GameWorld.renderer.findTarget(true);
				}
				assignTarget(candidate);
				needsRetarget = false;
			}
		}

		// The pending path is taken before stopMoving so it can still be sent with event 10121.
		if (moveStarted && moving) {
			int[] path = pendingPath;
			stopMoving();
			if (path != null) {
				sendCommand(10121, path);
			}
		}

		// A direction press that did not start the mover sends 15040 to eventHub.
		if (moveStarted && !mover.isActive() && autoTarget) {
			GameWorld.eventHub.sendCommand(15040, null);
		}

		sendInputState(moveStarted, pausedState, direction);
		applyState(direction, moveStarted, pausedState, lockedState);
	}

	/**
	 * Drops a target that WorldMap.isValidTarget no longer accepts.
	 */
	public final void refreshTarget() {
		if (target != null && WorldMap.isValidTarget(target) == null) {
			releaseTarget();
		}
	}

	public final void releaseTarget() {
		if (target != null) {
			GameWorld.eventHub.sendCommand(15020, new int[] { -1, -1 });
			target.sendCommand(10100, new Integer(0));
			target = null;
		}
		needsRetarget = true;
	}

	public final void setFastMode(boolean v) {
		fastMode = v;
		updateInterval = fastMode ? GameConfig.fastInterval : GameConfig.normalInterval;
	}

	public final boolean isDirectional() {
		return true;
	}

	/**
	 * Bit 0 of subState follows movement and bit 2 follows paused; a paused change is sent
	 * at once and restarts the timer.
	 */
	private void sendInputState(boolean moveStarted, boolean pausedState, int direction) {
		int[] pos = mover.getDrawState(0);
		// dx and dy are measured from the last sent position; pos[1] and pos[2] are the
		// coordinates.
		int dx = Math.abs(pos[1] - lastX);
		int dy = Math.abs(pos[2] - lastY);
		boolean needsSend = false;

		// Bit 0 changes only when the requested movement differs from the mover; e.g. subState 5
		// on a stop becomes 5 & 0xfffe = 4. Both masks also clear every bit above 15.
		if (moveStarted != mover.isActive()) {
			if (moveStarted) {
				subState |= 1;
			} else {
				subState &= 0xfffe;
			}
		}

		if (pausedState != paused) {
			if (pausedState) {
				// e.g. subState 6 becomes 6 & 0xfffb = 2.
				subState |= 4;
			} else {
				subState &= 0xfffb;
			}
			GameUtil.sendSetFlag(direction, pos[1], pos[2], pausedState);
			lastSendTime = RequestTask.getElapsedTime();
		}

		// A send happens on fastMode after fastWaitTime, or after updateInterval once movement
		// beyond moveThreshold, moveTimeout or a state or direction change is seen.
		if (fastMode && RequestTask.getElapsedTime() - lastSendTime > GameConfig.fastWaitTime) {
			needsSend = true;
		} else if ((dx > GameConfig.moveThreshold || dy > GameConfig.moveThreshold
				|| RequestTask.getElapsedTime() - lastSendTime > GameConfig.moveTimeout
				|| mover.isActive() != moveStarted || mover.getDirection() != direction)
				&& RequestTask.getElapsedTime() - lastSendTime > updateInterval) {
			needsSend = true;
		}

		// One more send once movement ends, so the stop is reported.
		if (wasMoving && !moveStarted) {
			needsSend = true;
		}

		if (needsSend) {
			if (moveStarted) {
				wasMoving = true;
			} else {
				wasMoving = false;
			}
			// lastSendTime and lastX, lastY restart here, so all thresholds count from this send.
			GameUtil.sendPosition(direction, pos[1], pos[2], subState);
			DeviceService.signal(2);
			lastSendTime = RequestTask.getElapsedTime();
			lastX = pos[1];
			lastY = pos[2];
		}
	}
}
