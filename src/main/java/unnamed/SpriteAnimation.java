/*
 * Plays a named animation over a DataBundle frame set. play picks a group and resets tick;
 * advanceFrame steps tick, wrapping or holding at the group's end by loopMode and telling the
 * owner once when a positive loopCount ends; draw paints the group at tick with per-sprite frame
 * overrides and extra layer sprites. Children from createChild share the frame set, overrides and
 * layers, and paint with the parent's group and tick. Nothing is painted until setPlaying(true).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {

	/**
	 * One counter for all animations; each constructor takes its next value as id.
	 */
	private static GameUtil idCounter = new GameUtil();

	private int loopCount;
	private int id;
	private int group;
	private DataBundle frameSet;
	private String name;
	private boolean finished;
	private int loopMode;
	private int[][] frameOverrides;
	private Actor owner;
	private Sprite[] layers;
	private boolean started;
	private boolean playing;
	private int tick;
	private SpriteAnimation parent;
	private int anchor;
	private int paintMode;
	private int pivot;

	private int[] boundsBuffer = new int[4];

	public SpriteAnimation(String name) {
		this.name = name;
		this.parent = null;
		this.anchor = 192;
		this.paintMode = 1;
		this.id = idCounter.nextCounter();
	}

	/**
	 * The copy shares frameSet, frameOverrides and layers by reference, so an override set on
	 * either shows in both until setFrameSet or addLayer swaps the array. loopMode, loopCount,
	 * owner and playing are not copied, so the copy starts stopped.
	 */
	public final SpriteAnimation copy() {
		SpriteAnimation clone = new SpriteAnimation(name);
		clone.tick = tick;
		// Rounds the group down to a multiple of 4, e.g. 7 becomes 4.
		clone.group = (group / 4) << 2;
		clone.frameSet = frameSet;
		clone.frameOverrides = frameOverrides;
		clone.layers = layers;
		return clone;
	}

	/**
	 * A child never advances itself: advanceFrame returns at once and draw uses the parent's group
	 * and tick.
	 */
	public final SpriteAnimation createChild() {
		SpriteAnimation child = copy();
		child.parent = this;
		return child;
	}

	public final String getName() {
		return name;
	}

	/**
	 * The id this animation got from a counter when it was made.
	 */
	public final int getId() {
		return id;
	}

	public final int getAnchor() {
		return anchor;
	}

	public final void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public final int getPaintMode() {
		return paintMode;
	}

	public final void setPaintMode(int mode) {
		this.paintMode = mode;
	}

	public final boolean isStarted() {
		return started;
	}

	public final void markStarted(boolean started) {
		this.started = true;
	}

	public final int getPivot() {
		return pivot;
	}

	public final void setPivot(int pivot) {
		this.pivot = pivot;
	}

	public final void setFrameSet(DataBundle bundle) {
		this.frameSet = bundle;
		// Must run before setFrameOverride; it makes one empty override slot per sprite of the
		// bundle.
		frameOverrides = new int[bundle.sprites.length][];
	}

	public final void setFrameOverride(int spriteIndex, int frame, int layer, int frameShift) {
		// A negative frame drops every override of that sprite.
		if (frame < 0) {
			frameOverrides[spriteIndex] = null;
			return;
		}
		if (frameOverrides[spriteIndex] == null) {
			// The first override of a sprite makes one entry per frame, filled with -65536, which
			// under the packing below is layer -1 and shift 0.
			frameOverrides[spriteIndex] = new int[frameSet.sprites[spriteIndex].getFrameCount()];
			int len = frameOverrides[spriteIndex].length;
			for (int i = 0; i < len; i++) {
				frameOverrides[spriteIndex][i] = -65536;
			}
		}
		// Packs layer in the high 16 bits and frameShift in the low 16, e.g. 2 and 5 give 0x20005.
		frameOverrides[spriteIndex][frame] = (layer << 16) | (frameShift & 65535);
	}

	/**
	 * Appends one sprite loaded through GameConfig.resources after the earlier layers; a new array
	 * is made each time, so copies made before keep the old list.
	 */
	public final void addLayer(String name) {
		Sprite sprite = GameConfig.resources.load(name, true);
		Vector vector = new Vector();
		if (layers != null) {
			for (int i = 0; i < layers.length; i++) {
				vector.addElement(layers[i]);
			}
		}
		vector.addElement(sprite);
		layers = new Sprite[vector.size()];
		vector.copyInto(layers);
	}

	public final void draw(Graphics g, int x, int y) {
		// Nothing is drawn until setPlaying(true).
		if (playing) {
			if (parent == null) {
				frameSet.paintGroupWithOverrides(g, group, tick, x, y, frameOverrides, layers);
			} else {
				frameSet.paintGroupWithOverrides(g, parent.group, parent.tick, x, y, frameOverrides, layers);
			}
		}
	}

	/**
	 * Draws part 0 of the frame set at x, y; the first int is not used.
	 */
	public final void drawFirstPart(Graphics g, int unused, int x, int y) {
		if (playing) {
			frameSet.paintWithOverrides(g, 0, x, y, frameOverrides, layers);
		}
	}

	public final void advanceFrame() {
		if (parent != null || !playing) return;

		tick++;
		// Example with width 3: tick 3 reaches the end; loop mode 0 restarts at 0, modes 1 and 2
		// hold 2, any other mode leaves tick at 3.
		if (tick >= frameSet.getWidth(group)) {
			switch (loopMode) {
			case 0:
				tick = 0;
				break;
			case 1:
			case 2:
				tick--;
				break;
			}

			// Event 10050 with loopCount and id reaches owner only on the first end after play,
			// and only for positive loopCount, so owner must be set then.
			if (loopCount > 0 && !finished) {
				owner.sendCommand(10050, new int[] { loopCount, id });
			}
			finished = true;
		}
	}

	public final boolean isMultiFrame() {
		return frameSet.groupStart.length >= GameConfig.multiFrameCount;
	}

	public final int getFrameCount() {
		return frameSet.groupStart.length;
	}

	public final boolean shouldRepeat() {
		if (loopMode != 0 && loopCount > 0 && !finished && playing) {
			return true;
		}
		return false;
	}

	/**
	 * Out-of-range groups wrap: -1 becomes the last group and length becomes 0. A negative
	 * loopCount keeps the current playback if the group is unchanged.
	 */
	public final void play(int newGroup, int loopMode, int loopCount, Actor owner) {
		// The reset is skipped only when the group is unchanged and loopCount is negative;
		// loopMode, loopCount and owner are replaced either way.
		if (newGroup != group || loopCount >= 0) {
			if (newGroup < 0) {
				newGroup = frameSet.groupStart.length - 1;
			} else if (newGroup >= frameSet.groupStart.length) {
				newGroup = 0;
			}
			group = newGroup;
			tick = 0;
			finished = false;
		}
		this.loopMode = loopMode;
		this.loopCount = loopCount;
		this.owner = owner;
	}

	public final void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public final boolean isPlaying() {
		return playing;
	}

	public final int[] getCurrentBounds() {
		return frameSet.computeBounds(group);
	}

	public final int[] getGroupBounds(int group) {
		// A negative group means the current one; both paths pass this animation's single
		// boundsBuffer.
		if (group < 0) {
			return frameSet.getBounds(boundsBuffer, this.group);
		}
		return frameSet.getBounds(boundsBuffer, group);
	}

	public final boolean equals(Object obj) {
		if (obj instanceof SpriteAnimation) {
			SpriteAnimation other = (SpriteAnimation) obj;
			// Equality is by name alone, so animations with different ids can be equal.
			return other.name.equals(name);
		}
		return super.equals(obj);
	}
}
