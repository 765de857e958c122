/*
 * Loads a binary sprite description from a stream into tables of image regions, multi-part frames
 * and timed sequences, then plays and draws those sequences. The constructor reads the stream in a
 * fixed order: region rectangles, then frames with their parts, then sequences with their timed
 * entries. start picks a sequence and play mode, advance moves the tick, frame and repeat
 * counters, and paint reads those counters to choose the frame to draw. Drawing XORs the sequence,
 * entry and part flip bits, mirrors offsets to match, and draws from images in SpriteCache.images.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

	/**
	 * Per region: x, y, width and height of a rectangle inside a cached image.
	 */
	private short[][] regions;
	/**
	 * Per frame, one row per part: image cache index, region index, flip bits, x and y offset
	 * inside the frame.
	 */
	private short[][][] frames;
	/**
	 * Per frame: width and height, used to mirror part offsets when the frame is flipped.
	 */
	private short[][] frameSizes;
	/**
	 * Per sequence, one row per entry: x and y offset (already corrected), duration in advance
	 * calls, flip bits, frame index.
	 */
	private short[][][] sequences;
	private int[] sequenceIds;
	private short[] flips;
	public int sequence;
	/**
	 * Counts advance calls spent on the current entry; reset to 0 whenever the entry changes.
	 */
	private int tick;
	private int frame;
	public static int MODE_ONCE = 1;
	public static int MODE_LOOP = 2;
	public static int MODE_STOP = 3;
	/**
	 * Passes left to play; 0 makes advance do nothing, so a new animator stays still until start
	 * is called.
	 */
	private int repeatsLeft = 0;
	private int mode = MODE_LOOP;
	private boolean finished = false;

	public SpriteAnimator(byte[][] conversionTable, InputStream stream,
			int xCorrection, int yCorrection, int width, int height)
 {

		byte[] workArray = new byte[16];

		short imageCount = SpriteCache.readShort(stream);

		this.regions = new short[imageCount][];

		for (int h = 0; h < imageCount; h++) {
			this.regions[h] = new short[4];
			this.regions[h][0] = SpriteCache.readShort(stream);
			this.regions[h][1] = SpriteCache.readShort(stream);
			this.regions[h][2] = SpriteCache.readShort(stream);
			this.regions[h][3] = SpriteCache.readShort(stream);
		}

		short frameCount = SpriteCache.readShort(stream);

		this.frames = new short[frameCount][][];
		this.frameSizes = new short[frameCount][];

		for (int h = 0; h < frameCount; h++) {

			short lineCount = SpriteCache.readShort(stream);

			this.frameSizes[h] = new short[2];
			this.frameSizes[h][0] = SpriteCache.readShort(stream);
			this.frameSizes[h][1] = SpriteCache.readShort(stream);

			this.frames[h] = new short[lineCount][];

			for (int j = 0; j < lineCount; j++) {

				this.frames[h][j] = new short[5];

				try {
					// Only the second of these two bytes is used, as the stored image id.
					stream.read(workArray, 0, 2);
				} catch (Exception e) {
				}

				// map the stored image id to an index in the image cache
				byte imageNumb = 0;

				// An id missing from the table leaves image index 0.
				for (int k = 0; k < conversionTable.length; k++) {
					if (conversionTable[k][0] == workArray[1]) {
						imageNumb = conversionTable[k][1];
						break;
					}
				}

				// Masking reads the byte as unsigned, so ids map to indexes 0 to 255.
				this.frames[h][j][0] = (short) (imageNumb & 255);

				this.frames[h][j][1] = SpriteCache.readShort(stream);

				this.frames[h][j][2] = (short) (SpriteCache.readShort(stream) & 3);

				this.frames[h][j][3] = SpriteCache.readShort(stream);

				this.frames[h][j][4] = SpriteCache.readShort(stream);

			}

		}

		short sequenceCount = SpriteCache.readShort(stream);
		this.sequences = new short[sequenceCount][][];
		this.sequenceIds = new int[sequenceCount];
		this.flips = new short[sequenceCount];

		for (int h = 0; h < sequenceCount; h++) {
			this.sequenceIds[h] = h;

			frameCount = SpriteCache.readShort(stream);

			this.flips[h] = (short) (SpriteCache.readShort(stream) & 3);

			this.sequences[h] = new short[frameCount][];

			for (int j = 0; j < frameCount; j++) {

				this.sequences[h][j] = new short[5];

				// The corrections are subtracted once here, so drawing needs no further
				// adjustment.
				this.sequences[h][j][0] = (short) (SpriteCache.readShort(stream) - xCorrection);
				this.sequences[h][j][1] = (short) (SpriteCache.readShort(stream) - yCorrection);
				this.sequences[h][j][2] = SpriteCache.readShort(stream);
				this.sequences[h][j][3] = (short) (SpriteCache.readShort(stream) & 3);
				this.sequences[h][j][4] = SpriteCache.readShort(stream);

			}

		}

	}

	private void drawFrame(int x, int y, int frameNumb, Graphics g, int flip) {
		int xPos = 0;
		int yPos = 0;

		int j, imageNo;
		// DirectGraphics is needed only for the flipped and rotated draws.
		com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils
				.getDirectGraphics(g);
		// bit 0: horizontal flip, bit 1: vertical flip
		int op = flip ^ this.sequences[sequence][frame][3];

		// Places the frame's top-left corner; a mirrored axis puts the frame on the other side of
		// the anchor, for example x 50, offset 10, width 30 with op 1 gives 50 - 30 - 10 = 10.
		switch (op) {
		case 0:
			x += this.sequences[sequence][frame][0];
			y += this.sequences[sequence][frame][1];
			break;
		case 1:
			x = x - this.frameSizes[this.sequences[sequence][frame][4]][0]
					- this.sequences[sequence][frame][0];
			y += this.sequences[sequence][frame][1];
			break;
		case 2:
			x += this.sequences[sequence][frame][0];
			y = y - this.sequences[sequence][frame][1]
					- this.frameSizes[this.sequences[sequence][frame][4]][1];
			break;
		case 3:
			x = x - this.frameSizes[this.sequences[sequence][frame][4]][0]
					- this.sequences[sequence][frame][0];
			y = y - this.sequences[sequence][frame][1]
					- this.frameSizes[this.sequences[sequence][frame][4]][1];
			break;

		}

		// Each part is clipped to its region rectangle, so the caller's clip is replaced and stays
		// set to the last part's rectangle.
		for (j = 0; j < this.frames[frameNumb].length; j++) {

			switch (op) {

			case 0:
				xPos = x + this.frames[frameNumb][j][3];
				yPos = y + this.frames[frameNumb][j][4];
				break;
			case 1:
				// Mirrors the part inside the frame: frame width 30, part x 4, region width 8
				// gives 30 - 4 - 8 = 18 from the frame's left edge.
				xPos = x + this.frameSizes[frameNumb][0]
						- this.frames[frameNumb][j][3]
						- this.regions[this.frames[frameNumb][j][1]][2];
				yPos = y + this.frames[frameNumb][j][4];
				break;
			case 2:
				xPos = x + this.frames[frameNumb][j][3];
				yPos = y + this.frameSizes[frameNumb][1]
						- this.frames[frameNumb][j][4]
						- this.regions[this.frames[frameNumb][j][1]][3];
				break;
			case 3:
				xPos = x + this.frameSizes[frameNumb][0]
						- this.frames[frameNumb][j][3]
						- this.regions[this.frames[frameNumb][j][1]][2];
				yPos = y + this.frameSizes[frameNumb][1]
						- this.frames[frameNumb][j][4]
						- this.regions[this.frames[frameNumb][j][1]][3];
				break;
			}

			Image thisImage;
			imageNo = this.frames[frameNumb][j][0];
			thisImage = (Image) SpriteCache.images.elementAt(imageNo);
			
			// The part's own flip is combined with the frame's, so two flips on the same axis
			// cancel.
			switch (op ^ this.frames[frameNumb][j][2]) {
			case 0:
				g.setClip(xPos, yPos,
						this.regions[this.frames[frameNumb][j][1]][2],
						this.regions[this.frames[frameNumb][j][1]][3]);
				g.drawImage(thisImage,
						xPos
								- this.regions[this.frames[frameNumb][j][1]][0],
						yPos
								- this.regions[this.frames[frameNumb][j][1]][1],
						Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.setClip(xPos, yPos,
						this.regions[this.frames[frameNumb][j][1]][2],
						this.regions[this.frames[frameNumb][j][1]][3]);
				// The region's left edge in the mirrored image is image width minus region x minus
				// region width; for width 100, x 10, width 20 the image is drawn 70 to the left of
				// xPos.
				dg.drawImage(
						thisImage,
						xPos
								- (thisImage.getWidth()
										- this.regions[this.frames[frameNumb][j][1]][0] - this.regions[this.frames[frameNumb][j][1]][2]),
						yPos
								- this.regions[this.frames[frameNumb][j][1]][1],
						Graphics.TOP | Graphics.LEFT,
						com.nokia.mid.ui.DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 2:
				g.setClip(xPos, yPos,
						this.regions[this.frames[frameNumb][j][1]][2],
						this.regions[this.frames[frameNumb][j][1]][3]);
				dg.drawImage(
						thisImage,
						xPos
								- this.regions[this.frames[frameNumb][j][1]][0],
						yPos
								- (thisImage.getHeight()
										- this.regions[this.frames[frameNumb][j][1]][1] - this.regions[this.frames[frameNumb][j][1]][3]),
						Graphics.TOP | Graphics.LEFT,
						com.nokia.mid.ui.DirectGraphics.FLIP_VERTICAL);
				break;
			case 3:
				g.setClip(xPos, yPos,
						this.regions[this.frames[frameNumb][j][1]][2],
						this.regions[this.frames[frameNumb][j][1]][3]);
				// Flipping both axes equals a half turn, so the region's left and top edges are
				// mirrored together.
				dg.drawImage(
						thisImage,
						xPos
								- (thisImage.getWidth()
										- this.regions[this.frames[frameNumb][j][1]][0] - this.regions[this.frames[frameNumb][j][1]][2]),
						yPos
								- (thisImage.getHeight()
										- this.regions[this.frames[frameNumb][j][1]][1] - this.regions[this.frames[frameNumb][j][1]][3]),
						Graphics.TOP | Graphics.LEFT,
						com.nokia.mid.ui.DirectGraphics.ROTATE_180);
				break;
			}
		}

	}

	/**
	 * Draws the entry chosen by sequence and frame; nothing is drawn after a MODE_STOP animation
	 * has finished.
	 */
	public final void paint(int x, int y, Graphics g) {
		if (!finished)
			drawFrame(x, y, sequences[sequence][frame][4], g, flips[sequence]);
	}

	/**
	 * Overwrites the playback position, so a later advance continues from this sequence and frame.
	 */
	public final void paintFrame(int sequenceIndex, int frameIndex, int x, int y, Graphics g) {
		if (!finished) {
			this.sequence = sequenceIndex;
			this.frame = frameIndex;
			drawFrame(x, y, sequences[sequence][frame][4], g, flips[sequence]);
		}
	}

	/**
	 * Steps playback by one call; modes change only what happens when the last entry's time runs
	 * out.
	 */
	public final void advance() {
		if (repeatsLeft == 0)
			return;

		// An entry with duration 3 holds for two calls and moves on at the third; durations of 0
		// or 1 move on every call.
		if (sequences[sequence][frame][2] > tick + 1) {
			tick++;
			return;
		}

		tick = 0;

		if (sequences[sequence].length - 1 > frame) {
			frame++;
			return;
		}

		// A negative repeat count never reaches 0 here, so it plays without end.
		repeatsLeft--;

		// MODE_LOOP always goes back to the first entry, even on the final pass, and then stays
		// there because repeatsLeft is 0.
		if (mode == MODE_LOOP || repeatsLeft != 0) {
			frame = 0;
			return;
		}

		// MODE_ONCE stays on the last entry; MODE_STOP also stops paint from drawing.
		if (mode == MODE_STOP) {
			finished = true;
		}
	}

	/**
	 * Repeated calls with the playing sequence leave it running, so this can be called each tick
	 * without restarting the animation.
	 */
	public final void start(int sequenceIndex, int newMode, int repeats) {
		if (sequenceIndex != this.sequence || this.repeatsLeft == 0) {
			finished = false;
			repeatsLeft = repeats;
			mode = newMode;

			sequence = sequenceIndex;
			frame = 0;
			tick = 0;
		}
	}
}
