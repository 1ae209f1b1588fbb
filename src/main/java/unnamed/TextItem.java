package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A label centred in its box: style 1 a button, 2 a menu grid entry, 0 a tab. A disabled entry is
 * drawn grey; the focused or active one is highlighted.
 */
public class TextItem extends Item {
	public int style;
	public boolean enabled = true;
	/** A button that holds the focus outside any list. */
	public boolean active;

	public TextItem(String text, Font font, int width) {
		super(0, text, font);
		this.width = width;
	}

	public void paint(Graphics g) {
		if (focused || active) {
			// Tabs (style 0) highlight white and the other styles blue; an unfocused tab gets no
			// border.
			Utils.drawHighlight(g, style == 0 ? 0xFFFFFF : 0x2E94D4, x, y, width, height);
		} else if (style != 0) {
			Utils.drawBorder(g, 0x2E94D4, x, y, width, height);
		}
		g.setFont(font);
		g.setColor(enabled ? 0x000000 : 0x999999);
		// The text is centred vertically: height 30 with a 16-pixel font puts its top at y + 7.
		g.drawString(text, x + width / 2, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
