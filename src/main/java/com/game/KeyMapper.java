package com.game;

/**
 * Turns a touch on the screen into the key code of the key it stands for: the two bottom corners
 * are the soft keys, the middle of the screen is fire, and the rest is split into the four
 * directions around the centre.
 */
public final class KeyMapper {

	public final int map(int x, int y) {
		// Bottom 30 pixels: the left 60 give -6 and the right 60 give -7. The middle of that strip
		// falls through to the direction tests.
		if (y >= GameState.screenHeight - 30) {
			if (x < 60) {
				return -6;
			}
			if (x >= GameState.screenWidth - 60) {
				return -7;
			}
		}
		int dx = x - (GameState.screenWidth >> 1);
		int dy = y - (GameState.screenHeight >> 1);
		if (Math.abs(dx) < 40 && Math.abs(dy) < 40) {
			return -5;
		}
		// Ties go to up or down: dx 50, dy -50 gives -1.
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? -3 : -4;
		}
		return dy < 0 ? -1 : -2;
	}
}
