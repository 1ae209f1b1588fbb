package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list row holding one content panel; the row is as tall as its content.
 */
public final class ItemBox extends Item {
	public ContentPanel content;

	public final void setContent(ContentPanel content) {
		this.content = content;
		// Set width before setContent: the content takes the row's width, and the row takes the
		// content's height.
		content.setBounds(0, 0, width, content.contentHeight);
		height = content.contentHeight;
	}

	public void onUpdate() {
		content.onUpdate();
	}

	public void paint(Graphics g) {
		if (focused) {
			Utils.drawHighlight(g, 0xE0ECF4, x, y, width, height);
		}
		// The content's own x and y are 0, so it paints relative to the row.
		g.translate(x, y);
		content.paint(g);
		g.translate(-x, -y);
		g.setColor(0xC1D5E0);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}
}
