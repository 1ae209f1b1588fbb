package unnamed;

import java.util.Hashtable;

public final class ResourceLoader {
	private static Hashtable sheets = new Hashtable();

	/**
	 * Reads row `row` of path + ".sprite" with the image path + ".png". With cache set the sheet is
	 * kept and handed out again for the same path and row.
	 */
	public static SpriteSheet loadSpriteSheet(String path, boolean cache, byte row) {
		String key = path + row;
		SpriteSheet sheet = (SpriteSheet) sheets.get(key);
		if (sheet == null) {
			sheet = new SpriteSheet(path + ".sprite", path + ".png", row);
			if (cache) {
				sheets.put(key, sheet);
			}
		}
		return sheet;
	}
}
