package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text with one font, the MIDP font. Unlike Graphics.drawString it takes a
 * VCENTER anchor (for example 3, centred both ways): the text is moved up by half its height and
 * drawn from its top.
 */
public final class TextMeasurer {
	private static TextMeasurer instance;
	/**
	 * In MIDP, face 0, style 0 and size 8 mean system, plain and small.
	 */
	private Font font = Font.getFont(0, 0, 8);

	public static TextMeasurer getInstance() {
		if (instance == null) {
			instance = new TextMeasurer();
		}

		return instance;
	}

	// The named font resource is stood in for by the small MIDP system font.
	public void load(String name) {
		// name is ignored.
		font = Font.getFont(0, 0, 8);
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			// Example: a font height of 14 moves y up by 7, so the middle of the text sits on y.
			y -= font.getHeight() >> 1;
			// Graphics.drawString rejects VCENTER for text, so it is swapped for TOP.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}

		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public int height() {
		return font.getHeight();
	}
}
