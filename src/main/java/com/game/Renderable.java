package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Anything drawn in the map's depth-sorted list: heroes, NPCs, monsters and map objects. The list
 * is sorted by getY, then getX, and each entry draws itself relative to the camera.
 */
public interface Renderable {
	int getX();

	/**
	 * getY is the first sort key; an equal getY falls back to getX.
	 */
	int getY();

	void draw(Graphics g, int camX, int camY);
}
