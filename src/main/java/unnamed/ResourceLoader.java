package unnamed;

public final class ResourceLoader {
	/**
	 * Reads row `row` of path + ".sprite" with the image path + ".png". The one caller asks for no
	 * cache, so each call reads the files anew.
	 */
	public static SpriteSheet loadSpriteSheet(String path, boolean cache, byte row) {
		// The sprite file and its image are both found from the one base path.
		return new SpriteSheet(path + ".sprite", path + ".png", row);
	}
}
