package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the kit. GameManager.bind sets the default font to the game's.
 */
public final class Resources {
	/**
	 * This font is set at class load. GameManager.bind later replaces it, so read it at use time
	 * rather than keeping a copy.
	 */
	public static Font defaultFont = Font.getDefaultFont();
	public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static Font buttonFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private Resources() {
	}
}
