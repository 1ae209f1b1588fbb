/*
 * Abstract LCDUI canvas that takes its screen size from GameState and offers a full-screen switch
 * and a helper that paints the whole screen one colour.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
	// Common base canvas with screen dimensions and utility methods
	public static final int screenWidth = GameState.screenWidth;
	public static final int screenHeight = GameState.screenHeight;

	public BaseCanvas() {

	}

	public void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	public static void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
}
