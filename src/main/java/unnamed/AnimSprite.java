package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over a SpriteSheet: the current action, the frame counter and the position.
 * The frame counter counts the steps since the action or frame was set; the frame drawn is the
 * counter modulo the action's frame count, so an action loops, and isDone tells that it has
 * played once.
 */
public class AnimSprite {
	protected SpriteSheet sheet;
	private int action;
	private int frame;
	private int x;
	private int y;
	private int transform;

	public AnimSprite(SpriteSheet sheet, int x, int y) {
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	/**
	 * A copy shares the sheet and starts at the same position.
	 */
	public AnimSprite(AnimSprite copy) {
		// Action, frame and transform are not copied: the copy starts at action 0, frame 0,
		// unmirrored.
		this(copy.sheet, copy.x, copy.y);
	}

	/**
	 * Setting the action it already plays keeps the frame; another action starts at frame 0.
	 */
	public void setAction(int action) {
		// Because the same action keeps its frame, a caller that wants a restart must call
		// setFrame(0).
		if (action != this.action) {
			this.action = action;
			this.frame = 0;
		}
	}

	public final int getAction() {
		return this.action;
	}

	public final void setFrame(int frame) {
		this.frame = frame;
	}

	public final int getFrame() {
		return this.frame;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void paint(Graphics g) {
		this.paint(g, this.x, this.y);
	}

	public final void paint(Graphics g, int x, int y) {
		// The modulo keeps the drawn frame in range while frame keeps counting past the end, which
		// isDone reads.
		this.sheet.paintFrame(g, this.action, this.frame % this.sheet.frames[this.action].length, x, y,
				this.transform == 1);
	}

	public final void nextFrame() {
		++this.frame;
	}

	public final boolean isDone() {
		// Once true it stays true until the frame or action is reset, since nextFrame never wraps.
		return this.frame >= this.sheet.frames[this.action].length;
	}

	public final int getActionCount() {
		return this.sheet.frames.length;
	}

	/**
	 * 1 draws the sprite mirrored, 0 as it is.
	 */
	public final void setTransform(int transform) {
		this.transform = transform;
	}

	/**
	 * {x, y, width, height} of a frame of the current action, relative to the position.
	 */
	public final int[] getFrameBounds(int frame) {
		// bounds are taken modulo their own length, which need not equal the frames length.
		return this.sheet.bounds[this.action][frame % this.sheet.bounds[this.action].length];
	}
}
