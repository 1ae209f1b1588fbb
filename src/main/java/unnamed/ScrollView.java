package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of rows that scrolls, with a scroll bar at its right edge when the rows are taller than
 * the list.
 */
public final class ScrollView extends ItemList {

	public void paint(Graphics g) {
		super.paint(g);
		if (contentHeight > height) {
			g.setColor(0xC1D5E0);
			g.fillRect(x + width - 3, y, 3, height);
			g.setColor(0x2E94D4);
			// The thumb scales by height / contentHeight. For example, height 100, content 400 and
			// scrollY 200 give a 25-pixel thumb at y + 50.
			g.fillRect(x + width - 3, y + scrollY * height / contentHeight, 3, height * height / contentHeight);
		}
	}
}
