package com.game;

import javax.microedition.lcdui.Image;

/**
 * Loads the map's tile images: a tileset names its directory, each tile its file in it.
 */
public final class Platform {
	private static Platform instance;

	public static Platform getInstance() {
		if (instance == null) {
			instance = new Platform();
		}
		return instance;
	}

	public final Image loadImage(String dir, String name) {
		// A name starting with '/' would put a double slash in the path.
		return GfxUtil.loadImage(dir + "/" + name);
	}
}
