package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One row of a sprite file and its image. A sprite file holds rows (one character or one piece of
 * the interface each) of actions of frames:
 * byte rows; per row: byte actions; per action: byte frames; per frame ten shorts: the region
 * (x, y, width, height) of the image, the offset (x, y) of that region from the sprite's position,
 * and the bounds (x, y, width, height) from the position. Big-endian, as DataInputStream reads.
 */
public final class SpriteSheet {
	public Image image;
	// frames[action][frame] = {regionX, regionY, regionWidth, regionHeight, offsetX, offsetY}
	public short[][][] frames;
	// bounds[action][frame] = {x, y, width, height}
	public int[][][] bounds;

	public SpriteSheet(String spritePath, String imagePath, int row) {
		try {
			DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream(spritePath));
			// Skips the row count; row is taken to be in range.
			reader.readByte();
			// Rows before the wanted one are read the same way and dropped.
			for (int r = 0; r <= row; ++r) {
				// frames and bounds are reallocated on each pass, so when the loop ends they hold
				// row `row`.
				this.frames = new short[reader.readUnsignedByte()][][];
				this.bounds = new int[this.frames.length][][];
				for (int action = 0; action < this.frames.length; ++action) {
					int frameCount = reader.readUnsignedByte();
					this.frames[action] = new short[frameCount][6];
					this.bounds[action] = new int[frameCount][4];
					for (int frame = 0; frame < frameCount; ++frame) {
						for (int k = 0; k < 6; ++k) {
							this.frames[action][frame][k] = reader.readShort();
						}
						for (int k = 0; k < 4; ++k) {
							// Bounds are read as signed shorts and widened to int.
							this.bounds[action][frame][k] = reader.readShort();
						}
					}
				}
			}
			reader.close();
			this.image = Image.createImage(imagePath);
		} catch (IOException e) {
			// On a read failure the error is only printed. frames or image may then be null, and
			// paintFrame would fail.
			e.printStackTrace();
		}
	}

	/**
	 * Draws one frame with its top-left corner at position + offset; mirrored, the offset is
	 * mirrored about the position too.
	 */
	public final void paintFrame(Graphics g, int action, int frame, int x, int y, boolean mirrored) {
		short[] f = this.frames[action][frame];
		if (mirrored) {
			// Mirrored, the region's right edge lands at x - offsetX. Example: x 100, offsetX 4,
			// width 20 spans 76..96, the mirror of the unmirrored 104..124.
			g.drawRegion(this.image, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 20);
		} else {
			g.drawRegion(this.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], 20);
		}
	}
}
