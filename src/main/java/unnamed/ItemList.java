package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list of items drawn inside its bounds, children placed relative to the list. Up and down move
 * the selection, fire reports it to the listener, other keys go to the selected child. A scrollable
 * list keeps the selected child in view.
 */
public class ItemList extends Item {
	public Vector elements = new Vector();
	/**
	 * -1 means nothing is selected; getSelected returns null outside 0..size-1.
	 */
	public int selectedIndex = -1;
	public boolean framed = true;
	public boolean scrollable;
	/** Read GameCore.keyCode instead of GameCore.action. */
	public boolean useKeyCode;
	/** Updated before the list handles a key. */
	public Item delegate;
	public int contentHeight;
	/** Width left to the rows. */
	public int innerWidth;
	int scrollY;

	/**
	 * addChild does not position the item; append stacks it under the last row.
	 */
	public final void addChild(Item item) {
		elements.addElement(item);
	}

	/**
	 * Adds the item as a new row below the last one.
	 */
	public final void append(Item item) {
		item.x = 0;
		item.y = contentHeight;
		contentHeight += item.height;
		addChild(item);
	}

	public final void setWidth(int width) {
		this.width = width;
		// Example: width 200 leaves 196 for the rows.
		innerWidth = width - 4;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		setWidth(width);
		this.height = height;
	}

	public final void select(int index) {
		selectedIndex = index;
		refreshSelection();
	}

	public final Item getSelected() {
		if (selectedIndex < 0 || selectedIndex >= elements.size()) {
			return null;
		}
		return (Item) elements.elementAt(selectedIndex);
	}

	/**
	 * Marks the selected child focused (a box with its content) and scrolls it into view.
	 */
	public final void refreshSelection() {
		for (int i = 0; i < elements.size(); i++) {
			Item it = (Item) elements.elementAt(i);
			it.focused = i == selectedIndex;
			// A box's content panel shares the focus, so it frames its selected link.
			if (it instanceof ItemBox) {
				((ItemBox) it).content.focused = it.focused;
			}
		}
		Item sel = getSelected();
		if (scrollable && sel != null) {
			// Example: with height 100, a row at y 120 that is 30 high makes scrollY 50, putting
			// its bottom on the list's bottom.
			if (sel.y + sel.height > scrollY + height) {
				scrollY = sel.y + sel.height - height;
			}
			// Checked after the bottom test, so a row taller than the list shows its top.
			if (sel.y < scrollY) {
				scrollY = sel.y;
			}
		}
	}

	/**
	 * Gives the list the focus on its first row.
	 */
	public final void activate() {
		select(0);
	}

	/**
	 * Takes the selected row out and closes the gap.
	 */
	public final void removeSelected() {
		// Needs a valid selection: with selectedIndex -1, removeElementAt throws.
		Item gone = getSelected();
		elements.removeElementAt(selectedIndex);
		for (int i = selectedIndex; i < elements.size(); i++) {
			((Item) elements.elementAt(i)).y -= gone.height;
		}
		contentHeight -= gone.height;
		// Removing the last row selects the new last one; emptying the list leaves -1.
		if (selectedIndex >= elements.size()) {
			selectedIndex = elements.size() - 1;
		}
		refreshSelection();
	}

	public void onUpdate() {
		handleKeys();
	}

	protected void handleKeys() {
		int k = GameCore.instance.action;
		if (useKeyCode) {
			k = GameCore.instance.keyCode;
		}
		if (k == 1) {
			if (selectedIndex > 0) {
				select(selectedIndex - 1);
			}
		} else if (k == 6) {
			if (selectedIndex < elements.size() - 1) {
				select(selectedIndex + 1);
			}
		} else if (k == 8) {
			// Fire reports the list itself with the index, not the selected child.
			listener.onItemEvent(this, selectedIndex);
		} else if (getSelected() != null) {
			getSelected().onUpdate();
		}
	}

	public void onEnter() {
		for (int i = 0; i < elements.size(); i++) {
			((Item) elements.elementAt(i)).onEnter();
		}
	}

	public void paint(Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// Children are drawn shifted up by scrollY, inside the list's clip.
		g.translate(x, y - scrollY);
		for (int i = 0; i < elements.size(); i++) {
			((Item) elements.elementAt(i)).paint(g);
		}
		g.translate(-x, scrollY - y);
		g.setClip(cx, cy, cw, ch);
		// The frame is drawn after the caller's clip is restored, so the list's own clip cannot
		// cut it.
		if (framed) {
			Utils.drawBorder(g, 0x2E94D4, x, y, width, height);
		}
	}
}
