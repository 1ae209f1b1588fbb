package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the numbered effects /spx/e<set>.sprite: draw shows one action of a set at a point (called
 * once per target, then sprite.nextFrame once per step), isDone tells the pass is over.
 */
public final class EffectManager {
	public static EffectManager instance;
	public Effect sprite;
	private int set = -1;

	public static EffectManager getInstance() {
		if (instance == null) {
			instance = new EffectManager();
		}
		return instance;
	}

	public final void draw(Graphics g, int set, int action, int x, int y) {
		// A new set releases the old sprite's image and loads the new files. Drawing the same set
		// again reuses the sprite already loaded.
		if (set != this.set) {
			if (this.sprite != null) {
				this.sprite.release();
			}
			this.sprite = new Effect("/spx/e" + set + ".sprite", "/spx/e" + set + ".png");
			this.set = set;
		}
		// The same action keeps its frame, so drawing once per target does not restart it.
		this.sprite.setAction(action);
		this.sprite.paint(g, x, y);
	}

	/**
	 * True once the action has played through; the next draw then starts it from its first frame.
	 */
	public final boolean isDone() {
		// Throws NullPointerException if no draw has run yet, since sprite is still null.
		if (this.sprite.isDone()) {
			this.sprite.setFrame(0);
			return true;
		}
		return false;
	}
}
