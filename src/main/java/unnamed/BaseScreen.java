package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the kit, or a window over one. baseX..baseHeight is the whole screen; x..height the
 * part between the 25px title bar and the 25px soft key bar. Items are painted in screen
 * coordinates; fire on an item comes back through onItemEvent. The soft keys of the screen in
 * layers[0] are handled by GameManager: left opens the menu grid, right calls goBack.
 */
public class BaseScreen {
	public int baseX, baseY, baseWidth, baseHeight;
	public int x, y, width, height;
	public byte type;
	public String title;
	public String[] softKeys = { "菜单", "上一级" };
	/**
	 * Read at construction, so a later change to Resources.defaultFont does not reach an existing
	 * screen.
	 */
	public Font FONT = Resources.defaultFont;
	public Vector items = new Vector();

	public BaseScreen() {
		// The size comes from GameCore, so GameManager.bind must run before any screen is built;
		// otherwise the 240x320 defaults apply.
		baseWidth = GameCore.instance.screenWidth;
		baseHeight = GameCore.instance.screenHeight;
		// baseX and baseY are still 0 here; a subclass that moves them must move x and y too.
		x = baseX;
		y = baseY + 25;
		width = baseWidth;
		// Example: a screen 320 high gives a content area 270 high, starting at y 25.
		height = baseHeight - 50;
	}

	public final void setStyle(byte style) {
		type = style;
	}

	public final void addItem(Item item) {
		// Adding the same item twice stores and paints it twice.
		item.listener = this;
		items.addElement(item);
	}

	/**
	 * Two tabs side by side, gap pixels apart, added to the screen with the focus on the first.
	 */
	protected final HighlightMenu createTabs(String first, String second, int x, int y, int width, int height, int gap) {
		HighlightMenu tabs = new HighlightMenu();
		// Example: width 200 and gap 10 give two tabs 95 wide, the second at x 105.
		int w = (width - gap) / 2;
		TextItem firstTab = new TextItem(first, FONT, w);
		TextItem secondTab = new TextItem(second, FONT, w);
		secondTab.x = w + gap;
		firstTab.height = secondTab.height = height;
		tabs.addChild(firstTab);
		tabs.addChild(secondTab);
		tabs.setBounds(x, y, width, height);
		tabs.select(0);
		tabs.focused = true;
		addItem(tabs);
		return tabs;
	}

	public void onUpdate() {
	}

	public void onItemEvent(Object item, int action) {
	}

	public final void paint(Graphics g) {
		paintBackground(g);
		paintChildren(g);
	}

	public void paintBackground(Graphics g) {
		// The clip covers the whole screen, so children painted after it are not confined to
		// x..height.
		g.setClip(baseX, baseY, baseWidth, baseHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(baseX, baseY, baseWidth, baseHeight);
		g.setColor(0x3296D4);
		g.fillRect(baseX, baseY, baseWidth, 25);
		if (title != null) {
			g.setFont(FONT);
			g.setColor(0xFFFFFF);
			g.drawString(title, baseX + baseWidth / 2, baseY + (25 - FONT.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void paintChildren(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			((Item) items.elementAt(i)).paint(g);
		}
	}

	/**
	 * GameManager calls this after painting the window over the screen, so the bar stays on top.
	 */
	final void paintSoftKeys(Graphics g) {
		g.setClip(baseX, baseY, baseWidth, baseHeight);
		g.setColor(0x3296D4);
		g.fillRect(baseX, baseY + baseHeight - 25, baseWidth, 25);
		g.setFont(Resources.defaultFont);
		g.setColor(0xFFFFFF);
		int textY = baseY + baseHeight - 25 + (25 - Resources.defaultFont.getHeight()) / 2;
		g.drawString(softKeys[0], baseX + 4, textY, Graphics.TOP | Graphics.LEFT);
		g.drawString(softKeys[1], baseX + baseWidth - 4, textY, Graphics.TOP | Graphics.RIGHT);
	}

	public void onEnter() {
		for (int i = 0; i < items.size(); i++) {
			((Item) items.elementAt(i)).onEnter();
		}
	}

	public void onLeave() {
		for (int i = 0; i < items.size(); i++) {
			((Item) items.elementAt(i)).onLeave();
		}
	}

	/**
	 * A tap on the left soft key; only the menu grid reads the pointer.
	 */
	public void onMenuTapped() {
	}

	/**
	 * Right soft key: leaves the kit, back to the game.
	 */
	public void goBack() {
		// With no window open, clearing layers[0] makes GameManager.isFinished true.
		GameContext.layers[0] = null;
	}
}
