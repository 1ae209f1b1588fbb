/*
 * A list row that shows an icon at the left and a text panel to its right, its height being the
 * taller of the two plus padding above and below. Both parts are centred vertically in the row on
 * every paint. The icon must be set before setTextPanel is called, because setTextPanel reads the
 * icon's width to place the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends Item {

	public Image icon;
	public ContentPanel textPanel;
	public int iconX = 9;
	public int iconGap = 9;
	
	public int rightMargin = 4;
	
	public int padding = 3;
	
	public boolean selected;
	
	public IconItem() {
		super();
	}

	public IconItem(int y, int width) {
		super();
		
		this.y = y;
		this.width = width;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
		updateHeight();
	}
	
	public final void setTextPanel(ContentPanel textPanel) {
		this.textPanel = textPanel;
		updateHeight();
		
		// The text starts after the icon and gap; for example, iconX 9, a 16-pixel icon and gap 9
		// give x = 34.
		int _x = iconX + icon.getWidth() + iconGap;
		textPanel.setViewHeight(height);
		textPanel.setBounds(_x, y + ((height - textPanel.height) >> 1), width - _x - rightMargin, height);
	}
	
	private void updateHeight() {
		int tpHeight = 0;
		if(textPanel != null) {
			tpHeight = textPanel.contentHeight;
		}
		int iconHeight = 0;
		if(icon != null) {
			iconHeight = icon.getHeight();
		}
		if(tpHeight > iconHeight) {
			// For example, a 20-pixel text panel beside a 16-pixel icon with padding 3 gives a row
			// height of 26.
			height = tpHeight + padding + padding;
		} else {
			height = iconHeight + padding + padding;
		}
	}
	
	public final void paint(Graphics g) {
		// The selection highlight is drawn before the row itself, so the icon and text paint over
		// it.
		if(selected) {
			Utils.drawHighlight(g, 0x989898,
					iconX - 2, y + ((height - icon.getHeight()) >> 1) - 2,
					icon.getWidth() + 4, icon.getHeight() + 4);
		}
		super.paint(g);
		g.drawImage(icon, iconX, y + ((height - icon.getHeight()) >> 1), 0);
		textPanel.y = y + ((height - textPanel.height) >> 1);
		textPanel.paint(g);
	}

	public final void onEnter() {
		textPanel.onEnter();
	}
	
	public final void onLeave() {
		if(textPanel != null) {
			textPanel.onLeave();
		}
	}
}
