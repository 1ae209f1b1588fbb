/*
 * Shows an overlay menu of eight entries in a three-column grid inside a centred panel. The arrow
 * codes in onUpdate move the selection within the grid. Choosing an enabled entry closes the
 * overlay by clearing layer 1, sets the controller's next screen code and rewrites the base
 * layer's soft keys. Key code 99 and a tap on the left soft-key area close the menu in the same
 * way.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen {
	/**
	 * The index order here matches GameContext.menuEnabled and the position switch in onItemEvent.
	 */
	private static String[] menuLabels = { "排行", "成就", "挑战", "好友", "动态", "消息", "逛逛", "设置" };
	private static TextItem[] menuItems;
	private ItemList menuList;
	private int menuX, menuY, menuWidth, menuHeight;
	
	private int padding = 12;
	private int margin = 4;
	private int topY = 0;
	
	public MainMenu() {
		//add softkeys
		BaseScreen current = (BaseScreen)GameContext.layers[0];
		current.softKeys = new String[]{"返回", ""};
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		setStyle((byte)5);
		x = baseX;
		y = baseY;
		width = baseWidth;
		height = baseHeight;
		
		//菜单列表位置
		topY = menuY + padding;
		menuHeight = 115;
		// For example, a width of 240 gives a 200-pixel menu with menuX = x + 20.
		menuWidth = (width * 5) / 6;
		
		menuX = x + (width - menuWidth) / 2;
		menuY = y + (height - menuHeight) / 2;
		
		menuList = new ItemList();
		menuList.framed = false;
		menuItems = new TextItem[8];
		Font f = GameCore.instance.screenWidth > 200 ? Resources.largeFont : Resources.mediumFont;
		for (int i = 0; i < menuItems.length; i++) {
			menuItems[i] = new TextItem(menuLabels[i], f,
					f.stringWidth(menuLabels[i]));
			menuItems[i].style = 2;
			menuItems[i].height = 21;
			menuItems[i].enabled = GameContext.menuEnabled[i];
			menuList.addChild(menuItems[i]);
		}
		
		// The width is split into three columns after removing both margins, both 9-pixel insets
		// and the two padding gaps. With menuWidth 200: 200 − 8 − 18 − 24 = 150, so each column is
		// 50 pixels wide.
		int _width = menuWidth - (margin << 1) - (9 << 1) - (padding << 1);
		_width = _width / 3;
		for(int i = 0; i < menuItems.length; i++) {
			Item cur = menuItems[i];
			// Entry i sits in column i % 3. Every third entry starts a new row 25 pixels lower
			// (height 21 plus margin 4), so the rows fall at y 12, 37 and 62, and entries 6 and 7
			// fill only part of the last row.
			cur.x = 9 + (i % 3) * (_width + padding);
			cur.width = _width;
			if(i % 3 == 0 && i > 0) {
				topY += margin + menuItems[i - 1].height;
			}
			cur.y = topY;
		}
		
		// Adding the height of the last row makes topY the full content height, 62 + 25 = 87 in
		// the example above.
		topY += margin + menuItems[2].height;
		menuList.setBounds(menuX + margin, menuY + padding, menuWidth - (margin << 1), topY);
		menuList.contentHeight = topY;
		// The selection starts on index 4, the middle cell of the second row.
		menuList.select(4);
		addItem(menuList);
	}
	
	public final void paintBackground(Graphics g) {
		if(background == null) {
			// The background is kept in a static field, so it loads once and is reused by later
			// instances.
			background = Utils.loadBackground(0, 5000, width, height);
		}
		g.setClip(baseX, baseY, baseWidth, baseHeight);
		g.drawImage(background, baseX, baseY, Graphics.TOP | Graphics.LEFT );

		g.setColor(0xC1D5E0);
		g.fillRect(menuX, menuY, menuWidth, menuHeight);
		Utils.drawBorder(g, 0x2E94D4, menuX, menuY, menuWidth, menuHeight);
		g.setColor(0x000000);
	}

	private static void updateSoftKeys() {
		// The base layer's soft keys change depending on whether a game is running underneath.
		BaseScreen curr = (BaseScreen)GameContext.layers[0];
		//add softkeys
		if(GameContext.layers[0] instanceof GameScreen) {
			curr.softKeys = new String[]{"菜单", "返回游戏"};
		} else {
			curr.softKeys = new String[]{"菜单", "上一级"};
		}
	}
	
	private static Image background = null;
	public final void onUpdate() {
		super.onUpdate();
		
		if(GameCore.instance.keyCode == 99) {
			GameContext.layers[1] = null;
			updateSoftKeys();
			return;
		}
		
		// This is grid navigation. Code 1 moves up one row unless the selection is in the top row.
		// Code 2 moves left unless it is at a row start (0, 3 or 6). Code 5 moves right unless it
		// is at a row end (2, 5 or 7). Code 6 moves down one row, except that index 5 jumps to 7
		// because 8 is past the end, and indices 6 and 7 stay where they are. Code 8 passes the
		// key to the list.
		switch (GameCore.instance.keyCode) {
		case 1:
			if (menuList.selectedIndex >= 3) {
				menuList.select(menuList.selectedIndex - 3);
			}
			break;
		case 2:
			if(menuList.selectedIndex == 0 || menuList.selectedIndex == 3 || menuList.selectedIndex == 6) {
				break;
			}
			menuList.select(menuList.selectedIndex - 1);
			break;
		case 5:
			if(menuList.selectedIndex == 2 || menuList.selectedIndex == 5 || menuList.selectedIndex == 7) {
				break;
			}
			menuList.select(menuList.selectedIndex + 1);
			break;
		case 6:
			if(menuList.selectedIndex == 5) {
				menuList.select(7);
				break;
			}
			if (menuList.selectedIndex < 6) {
				menuList.select(menuList.selectedIndex + 3);
			}
			break;
		case 8:
			menuList.onUpdate();
			break;
		default:
			
		}
	}

	public final void onItemEvent(Object item, int action) {
		if (item == menuList) {
			// Disabled entries do nothing. The screen codes do not simply follow the position: the
			// fourth entry maps to 5 and the fifth entry maps to 0.
			if (((TextItem) menuList.getSelected()).enabled) {
				GameContext.layers[1] = null;
				switch(menuList.selectedIndex + 1) {
				case 1:
					GameContext.controller.nextScreen = 1;
					break;
				case 2:
					GameContext.controller.nextScreen = 2;
					break;
				case 3:
					GameContext.controller.nextScreen = 3;
					break;
				case 4:
					GameContext.controller.nextScreen = 5;
					break;
				case 5:
					GameContext.controller.nextScreen = 0;
					break;
				case 6:
					GameContext.controller.nextScreen = 6;
					break;
				case 7:
					GameContext.controller.nextScreen = 7;
					break;
				case 8:
					GameContext.controller.nextScreen = 8;
					break;
				}
				updateSoftKeys();
			}
		}
	}

	public final void paintChildren(Graphics g) {
		super.paintChildren(g);
	}

	public final void onEnter() {
		super.onEnter();
	}

	public final void onLeave() {
		super.onLeave();
	}

	public final void onMenuTapped() {
		// The hit area is the bottom-left soft-key strip, 25 pixels tall and as wide as the label
		// plus 20.
		if(
			Utils.isInside(
				GameCore.instance.pointerX, 
				GameCore.instance.pointerY,
				0,
				GameCore.instance.screenHeight - 25,
				Resources.defaultFont.stringWidth("菜单") + 20,//padding 
				25
			)
		) {
			GameContext.layers[1] = null;
			updateSoftKeys();
		}
	}
}
