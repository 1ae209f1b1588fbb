package com.game;

/**
 * A splash area of the loading screen. The loader builds one and drops it; nothing draws it.
 */
public final class Splash {
	/**
	 * All arguments are ignored; the object holds no state.
	 */
	public Splash(int x, int y, int width, int height, boolean visible) {
	}
}
