package com.game;

/**
 * A splash area of the loading screen: its rectangle and whether it is shown.
 */
public final class Splash {
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean visible;

	public Splash(int x, int y, int width, int height, boolean visible) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.visible = visible;
	}
}
