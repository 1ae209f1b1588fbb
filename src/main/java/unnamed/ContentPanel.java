package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of lines: each text starts a new line, addItem places an item on the last line. Left and
 * right move through the selectables (links); the selected one is framed while the panel has focus.
 */
public final class ContentPanel extends Item {
	public int lineSpacing;
	public int paddingX;
	public int paddingY;
	public Font font = Resources.defaultFont;
	/** Fill the panel white before the lines. */
	public boolean opaque = true;
	public int innerWidth;
	public int contentHeight;
	public Vector elements = new Vector();
	public Vector selectables = new Vector();
	public int selectedIndex;
	private int viewHeight;
	/** Top of the last line, and where the next line starts. */
	private int lineY, nextY;

	public final void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Set paddingX before calling setBounds, because innerWidth is computed only here.
		innerWidth = width - paddingX - paddingX;
	}

	public final void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	/**
	 * Adds the text line by line ('\n' breaks) and returns the last line.
	 */
	public final Item addText(String text, int color) {
		return addLines(text, color, font);
	}

	public final Item addSubText(String text, int color) {
		return addLines(text, color, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	public final void setTitle(String title) {
		addLines(title, 0, Resources.buttonFont);
	}

	/**
	 * A link line, centred.
	 */
	public final void addLink(String text, int color) {
		Item it = addText(text, color);
		// Centred after addText placed it at paddingX. In a multi-line text only the last line is
		// centred.
		it.x = paddingX + (innerWidth - it.width) / 2;
	}

	private Item addLines(String text, int color, Font f) {
		Item it;
		int start = 0;
		// do-while: an empty text still makes one empty line, and a trailing '\n' adds an empty
		// last line.
		do {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			it = new Item(color, text.substring(start, end), f);
			it.x = paddingX;
			// nextY counts from 0, so paddingY is added to each line once and not accumulated.
			it.y = paddingY + nextY;
			lineY = it.y;
			// Example: font height 14 and lineSpacing 4 put the lines at paddingY, paddingY + 18,
			// paddingY + 36.
			nextY += it.height + lineSpacing;
			elements.addElement(it);
			start = end + 1;
		} while (start <= text.length());
		// Padding at top and bottom, with the spacing after the last line kept.
		contentHeight = nextY + paddingY + paddingY;
		return it;
	}

	/**
	 * Places the item after the last one, on the same line.
	 */
	public final void addItem(Item item) {
		// Throws NoSuchElementException if no line has been added yet.
		Item last = (Item) elements.lastElement();
		item.x = last.x + last.width + 4;
		// nextY is left unchanged, so the line keeps the height of its text.
		item.y = lineY;
		elements.addElement(item);
	}

	public final void select(int index) {
		selectedIndex = index;
	}

	public void onUpdate() {
		int k = GameCore.instance.action;
		// Action 2 is left and 5 is right. Nothing in this class adds to selectables; while it is
		// empty the index stays put.
		if (k == 2 && selectedIndex > 0) {
			selectedIndex--;
		} else if (k == 5 && selectedIndex < selectables.size() - 1) {
			selectedIndex++;
		}
	}

	public void paint(Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// A viewHeight of 0 shows the whole content.
		g.clipRect(x, y, width, viewHeight > 0 ? viewHeight : contentHeight);
		g.translate(x, y);
		if (opaque) {
			g.setColor(0xFFFFFF);
			// The fill covers contentHeight; the clip limits it to the view.
			g.fillRect(0, 0, width, contentHeight);
		}
		for (int i = 0; i < elements.size(); i++) {
			((Item) elements.elementAt(i)).paint(g);
		}
		// The size check stops a stale selectedIndex from throwing.
		if (focused && selectedIndex < selectables.size()) {
			Item sel = (Item) selectables.elementAt(selectedIndex);
			Utils.drawBorder(g, 0x2E94D4, sel.x - 2, sel.y - 1, sel.width + 4, sel.height + 2);
		}
		g.translate(-x, -y);
		// The caller's clip is restored, because clipRect only narrows it.
		g.setClip(cx, cy, cw, ch);
	}
}
