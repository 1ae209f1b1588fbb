package com.game;

import unnamed.AnimSprite;
import unnamed.SpriteSheet;

/**
 * A one-shot or looping effect read from a sprite file (row 0) and its image.
 */
public final class Effect extends AnimSprite {
	// Frames of the current action.
	public int frameCount;

	public Effect(String spritePath, String pngPath) {
		super(new SpriteSheet(spritePath, pngPath, 0), 0, 0);
		// frameCount mirrors the current action's frame count; setAction refreshes it.
		this.frameCount = this.sheet.frames[0].length;
	}

	public final void setAction(int action) {
		super.setAction(action);
		this.frameCount = this.sheet.frames[action].length;
	}

	public final void release() {
		// After release the sheet is null, so paint or setAction throws until a new Effect is
		// built.
		this.sheet.image = null;
		this.sheet = null;
	}
}
