/*
 * Draws frames taken from one or more images. Frames come from an even grid over an image, from a
 * whole image, or from a sheet. A sheet that is not prebuilt is kept and answers every draw and
 * size query; otherwise its images and frame rectangles are copied and the sheet dropped. Each
 * rectangle is one long of four 16-bit fields: x, y, width, height. Drawing clips to the frame and
 * either shifts the whole image or draws a cached transformed copy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	public SpriteSheet sheet;

	private Image[] frames;

	private int frameCount;

	private long[] frameRects;

	private Hashtable cache;

	public String source = "";

	public Sprite(String path, int rows, int columns) {
		byte[] raw;
		// Frame size is the image size divided by the counts, rounding down, so leftover edge
		// pixels belong to no frame.
		Image img = Image.createImage(raw = GameConfig.resources.read(path), 0, raw.length);
		int frameW = img.getWidth() / columns;
		int frameH = img.getHeight() / rows;
		this.initFrames(img, frameW, frameH, rows, columns);
	}

	private void initFrames(Image img, int frameW, int frameH, int rows, int columns) {

		this.frames = new Image[] { img };
		this.frameCount = rows * columns;
		this.frameRects = new long[this.frameCount];

		long w = frameW, h = frameH;
		for (int i = 0; i < this.frameCount; i++) {
			// Frames run left to right, then down: with 4 columns of 16 by 16 frames, frame 5 sits
			// at x 16, y 16.
			long x = (i % columns) * w;
			long y = (i / columns) * h;
			this.frameRects[i] = (x << 48) | (y << 32) | (w << 16) | h;
		}
	}

	private void initFromSheet(SpriteSheet sheet) {
		this.frames = sheet.getImages();
		int[] info = sheet.getFrameInfo();
		this.frameCount = info.length >> 1;
		this.frameRects = new long[this.frameCount];
		for (int i = 0; i < this.frameCount; i++) {
			// Each frame takes two ints: x and y in the high and low halves of the first, width
			// and height in the second.
			long x = (info[i << 1] >> 16) & 0xFFFF;
			long y = info[i << 1] & 0xFFFF;
			long w = (info[(i << 1) + 1] >> 16) & 0xFFFF;
			long h = info[(i << 1) + 1] & 0xFFFF;
			this.frameRects[i] = (x << 48) | (y << 32) | (w << 16) | h;
		}
	}

	public Sprite(String path) {

		this.source = path;
		byte[] raw;

		// The PNG signature bytes mark a plain image, used as a single frame; anything else is
		// parsed as a sheet.
		if ((raw = GameConfig.resources.read(path))[0] == -119 && raw[1] == 80 && raw[2] == 78 && raw[3] == 71) {
			Image img = Image.createImage(raw, 0, raw.length);
			this.initFrames(img, img.getWidth(), img.getHeight(), 1, 1);
		} else {
			this.sheet = new SpriteSheet(new ByteArrayInputStream(raw));
			if (this.sheet.isPrebuilt()) {
				this.initFromSheet(this.sheet);
				this.sheet = null;
			}
		}
	}

	public Sprite(byte[] raw) {

		if (raw[0] == -119 && raw[1] == 80 && raw[2] == 78 && raw[3] == 71) {
			Image img = Image.createImage(raw, 0, raw.length);
			this.initFrames(img, img.getWidth(), img.getHeight(), 1, 1);
		} else {
			this.sheet = new SpriteSheet(new ByteArrayInputStream(raw));
			if (this.sheet.isPrebuilt()) {
				this.initFromSheet(this.sheet);
				this.sheet = null;
			}
		}
	}

	public final void draw(Graphics g, int frame, int x, int y) { this.drawTransformedAnchored(g, frame, x, y, 0, Graphics.LEFT | Graphics.TOP); }

	public final void drawTransformed(Graphics g, int frame, int x, int y, int transform) { this.drawTransformedAnchored(g, frame, x, y, transform, Graphics.LEFT | Graphics.TOP); }

	public final void drawTransformedAnchored(Graphics g, int frame, int x, int y, int transform, int anchor) {
		int drawX = x, drawY = y;
		if (this.sheet != null) {
			GameConfig.drawCalls++;
			this.sheet.drawFrame(g, frame, x, y, transform, anchor);
			return;
		}
		// The top two bits of the x field select the image page and the low 14 bits give x, so
		// grid frames need x below 16384 and only ever use page 0.
		long packed = this.frameRects[frame];
		short xField = (short) (packed >> 48);
		int   page  = (xField >> 14) & 3;
		int   fX    = xField & 16383;
		short fY    = (short) (packed >> 32);
		short fW    = (short) (packed >> 16);
		short fH    = (short) packed;

		// Transforms 4 and up turn the frame a quarter turn, as in the MIDP Sprite constants, so
		// width and height swap when anchoring. Example: a 20-wide frame centred at x 100 starts
		// at 90.
		if (transform < 4) {

			if ((anchor & Graphics.HCENTER) > 0)
				drawX -= fW / 2;
			else if ((anchor & Graphics.RIGHT) > 0) drawX -= fW;

			if ((anchor & Graphics.VCENTER) > 0)
				drawY -= fH / 2;
			else if ((anchor & Graphics.BOTTOM) > 0) drawY -= fH;
		} else {

			if ((anchor & Graphics.HCENTER) > 0)
				drawX -= fH / 2;
			else if ((anchor & Graphics.RIGHT) > 0) drawX -= fH;

			if ((anchor & Graphics.VCENTER) > 0)
				drawY -= fW / 2;
			else if ((anchor & Graphics.BOTTOM) > 0) drawY -= fW;
		}

		Image img = this.frames[page];
		GameConfig.drawCalls++;

		// The caller's clip is saved, narrowed to the frame, and restored after drawing.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (transform < 4)
			g.clipRect(drawX, drawY, fW, fH);
		else
			g.clipRect(drawX, drawY, fH, fW);

		if (transform != 0) {

			if (this.cache == null) this.cache = new Hashtable();
			// The key packs frame and transform: frame 5 with transform 2 gives 42.
			Integer key = new Integer((frame << 3) | (transform & 7));
			Image transformed = (Image) this.cache.get(key);

			if (transformed == null) {
				transformed = Image.createImage(img, fX, fY, fW, fH, transform);
				this.cache.put(key, transformed);
			}
			g.drawImage(transformed, drawX, drawY, Graphics.LEFT | Graphics.TOP);

		} else {
			// The whole page is drawn shifted so the frame lands at the anchor, and the clip hides
			// the rest.
			g.drawImage(img, drawX - fX, drawY - fY, Graphics.LEFT | Graphics.TOP);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public final int getFrameCount() {
		if (this.sheet != null) return this.sheet.getFrameCount();
		return this.frameCount;
	}

	public final int getFrameWidth(int frameIndex) {
		if (this.sheet != null) return this.sheet.getFrameWidth(frameIndex);
		return (int) ((this.frameRects[frameIndex] >> 16) & 0xFFFF);
	}

	public final int getFrameHeight(int frameIndex) {
		if (this.sheet != null) return this.sheet.getFrameHeight(frameIndex);
		return (int) (this.frameRects[frameIndex] & 0xFFFF);
	}
}
