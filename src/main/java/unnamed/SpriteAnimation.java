package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays frame sequences from a DataBundle; a child shares frames and layers and follows its
 * parent's frame and tick.
 */
public final class SpriteAnimation {

	private static GameUtil rng = new GameUtil();

	private int loopCount;
	private int ownerId;
	private int frameIndex;
	private DataBundle frameSet;
	private String name;
	private boolean finished;
	private int loopMode;
	private int[][] frameData;
	private Actor owner;
	private Sprite[] layers;
	private boolean spawned;
	private boolean playing;
	private int frameTick;
	private SpriteAnimation parent;
	private int opacity;
	private int stepSize;
	private int pivot;

	private int[] tmpFrame = new int[4];

	public SpriteAnimation(String name) {
		this.name = name;
		this.parent = null;
		this.opacity = 192;
		this.stepSize = 1;
		this.ownerId = rng.nextCounter();
	}

	public final SpriteAnimation copy() {
		SpriteAnimation clone = new SpriteAnimation(name);
		clone.frameTick = frameTick;
		// Rounds the frame index down to a multiple of 4, e.g. 7 becomes 4.
		clone.frameIndex = (frameIndex / 4) << 2;
		clone.frameSet = frameSet;
		clone.frameData = frameData;
		clone.layers = layers;
		return clone;
	}

	public final SpriteAnimation createChild() {
		SpriteAnimation child = copy();
		child.parent = this;
		return child;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Returns the counter id, not the frame index.
	 */
	public final int getFrameIndex() {
		return ownerId;
	}

	public final int getOpacity() {
		return opacity;
	}

	public final void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public final int getStepSize() {
		return stepSize;
	}

	public final void setStepSize(int sizeMultiplier) {
		this.stepSize = sizeMultiplier;
	}

	public final boolean isSpawned() {
		return spawned;
	}

	/**
	 * Always sets true whatever is passed.
	 */
	public final void markSpawned(boolean spawned) {
		this.spawned = true;
	}

	public final int getPivot() {
		return pivot;
	}

	public final void setPivot(int pivot) {
		this.pivot = pivot;
	}

	public final void setFrameSet(DataBundle bundle) {
		this.frameSet = bundle;
		frameData = new int[bundle.sprites.length][];
	}

	public final void setFrameValue(int spriteIndex, int field, int value1, int value2) {
		if (field < 0) {
			frameData[spriteIndex] = null;
			return;
		}
		if (frameData[spriteIndex] == null) {
			// New entries start at -65536, that is -1 in the high half and 0 in the low half.
			frameData[spriteIndex] = new int[frameSet.sprites[spriteIndex].getFrameCount()];
			int len = frameData[spriteIndex].length;
			for (int i = 0; i < len; i++) {
				frameData[spriteIndex][i] = -65536;
			}
		}
		// Packs value1 in the high 16 bits and value2 in the low 16, e.g. 2 and 5 give 0x20005.
		frameData[spriteIndex][field] = (value1 << 16) | (value2 & 65535);
	}

	public final void addLayer(String name) {
		Sprite sprite = GameConfig.logger.load(name, true);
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
		if (playing) {
			if (parent == null) {
				frameSet.paintGroupWithOverrides(g, frameIndex, frameTick, x, y, frameData, layers);
			} else {
				frameSet.paintGroupWithOverrides(g, parent.frameIndex, parent.frameTick, x, y, frameData, layers);
			}
		}
	}

	public final void drawClipped(Graphics g, int x, int y, int clipW) {
		if (playing) {
			frameSet.paintWithOverrides(g, 0, y, clipW, frameData, layers);
		}
	}

	/**
	 * Mode 0 wraps to tick 0, modes 1 and 2 hold the last tick; the owner is told once per play
	 * when loopCount is positive.
	 */
	public final void advanceFrame() {
		if (parent != null || !playing) return;

		frameTick++;
		if (frameTick >= frameSet.getWidth(frameIndex)) {
			switch (loopMode) {
			case 0:
				frameTick = 0;
				break;
			case 1:
			case 2:
				frameTick--;
				break;
			}

			if (loopCount > 0 && !finished) {
				owner.sendCommand(10050, new int[] { loopCount, ownerId });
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
	 * Out-of-range frames wrap: -1 becomes the last sequence and length becomes 0. A negative
	 * loopCount keeps the current playback if the frame is unchanged.
	 */
	public final void play(int newFrame, int loopMode, int loopCount, Actor owner) {
		if (newFrame != frameIndex || loopCount >= 0) {
			if (newFrame < 0) {
				newFrame = frameSet.groupStart.length - 1;
			} else if (newFrame >= frameSet.groupStart.length) {
				newFrame = 0;
			}
			frameIndex = newFrame;
			frameTick = 0;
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

	public final int[] getCurrentFrame() {
		return frameSet.computeBounds(frameIndex);
	}

	public final int[] getFrameAt(int index) {
		if (index < 0) {
			return frameSet.getBounds(tmpFrame, frameIndex);
		}
		return frameSet.getBounds(tmpFrame, index);
	}

	public final boolean equals(Object obj) {
		if (obj instanceof SpriteAnimation) {
			SpriteAnimation other = (SpriteAnimation) obj;
			return other.name.equals(name);
		}
		return super.equals(obj);
	}
}
