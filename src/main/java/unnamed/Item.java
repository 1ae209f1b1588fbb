package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One element of a screen: a line of text by default. Coordinates are relative to the container
 * that paints it (screens paint their items in screen coordinates).
 */
public class Item {
	public int x, y, width, height;
	/** What the row is to its list: 0 a record, 1 a pager or link row, 2 a hint. */
	public int kind;
	public int color;
	public String text;
	public Font font;
	public boolean focused;
	/** Told of fire on this item; set by BaseScreen.addItem. */
	public BaseScreen listener;

	public Item() {
	}

	public Item(int color, String text, Font font) {
		this.color = color;
		this.text = text;
		this.font = font;
		// Measured once here; changing text or font later leaves width and height stale.
		this.width = font.stringWidth(text);
		this.height = font.getHeight();
	}

	public void paint(Graphics g) {
		// An Item built without text paints nothing.
		if (text != null) {
			g.setFont(font);
			g.setColor(color);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fire reports the item to its listener.
	 */
	public void onUpdate() {
		if (GameCore.instance.action == 8) {
			// Throws NullPointerException if listener was never set through BaseScreen.addItem.
			listener.onItemEvent(this, 0);
		}
	}

	public void onEnter() {
	}

	public void onLeave() {
	}
}
