/*
 * A list that moves its selection one step on codes 2 and 5, reports each move with the new index
 * to its listener, and paints a blue backdrop under the inherited drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class HighlightMenu extends ItemList {

	protected final void handleKeys() {
		if(delegate != null) {
			delegate.onUpdate();
		}
		int k = GameCore.instance.action;
		if(useKeyCode) {
			k = GameCore.instance.keyCode;
		}
		if(k == 2 || k == 5) {
			if(k == 2) {
				selectedIndex--;
			} else {
				selectedIndex++;
			}
			refreshSelection();
			listener.onItemEvent(this, selectedIndex);
		}
	}

	public final void onEnter() {
	}

	public final void paint(Graphics g) {
		g.setColor(0x59A9DE);
		g.fillRect(x, y, width, height);
		super.paint(g);
	}

}
