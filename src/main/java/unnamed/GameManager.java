package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's way into the kit. The open calls put screens into GameContext.layers; the game then
 * passes its keys to handleKey and paints through paint until isFinished. Screens asked for
 * through nextScreen: 0 GameScreen, 6 MessageScreen, 16 PendingMessage; the project holds no
 * screen for the other numbers, and asking for one changes nothing.
 */
public final class GameManager {
	public static int leftSoftKey;
	public static int rightSoftKey;
	private static GameManager instance;
	public Font font;
	public int fontHeight;
	public int screenWidth;
	public int screenHeight;
	/** The screen to open once the current key is handled; -1 none. */
	public int nextScreen = -1;
	private int[] levels;
	private String[] pageIds;

	public static GameManager getInstance() {
		if (instance == null) {
			instance = new GameManager();
			// Registered once, when the manager is first created.
			GameContext.controller = instance;
		}
		return instance;
	}

	/**
	 * Pairs each level with the id of the platform page shown from it on.
	 */
	public final void configure(int[] levels, String[] pageIds) {
		this.levels = levels;
		this.pageIds = pageIds;
	}

	public final void bind(MIDlet midlet) {
		GameContext.midlet = midlet;
		// Set font, screenWidth and screenHeight before calling bind. It copies them, so later
		// changes are not seen.
		Resources.defaultFont = font;
		GameCore.instance.screenWidth = screenWidth;
		GameCore.instance.screenHeight = screenHeight;
	}

	/**
	 * The kit's first screen with the menu grid open over it.
	 */
	public final void openFirstPage() {
		open();
		// open clears both layers first, so no earlier window survives.
		GameContext.layers[0] = new GameScreen();
		GameContext.layers[1] = new MainMenu();
	}

	/**
	 * The messages.
	 */
	public final void openSecondPage() {
		open();
		GameContext.layers[0] = new MessageScreen();
	}

	/**
	 * A window with the platform page paired with the highest configured level not above level.
	 */
	public final void start(int level) {
		open();
		// Picks the highest index whose level is not above level, with index 0 as the fallback.
		// Example: levels {1, 10, 20} and level 15 give index 1. pageIds must be at least as long
		// as levels.
		int i = levels.length - 1;
		while (i > 0 && levels[i] > level) {
			i--;
		}
		// page[0] is used as the title and page[1] as the body.
		String[] page = PlatformServer.page(pageIds[i]);
		WindowFrame window = new WindowFrame();
		ContentPanel p = new ContentPanel();
		p.paddingX = 4;
		p.paddingY = 4;
		p.lineSpacing = 4;
		// Padding is set before setBounds so that innerWidth accounts for it.
		p.setBounds(window.x, window.y, window.width, window.height);
		p.setTitle(page[0]);
		// Wrapped here, because ContentPanel breaks lines only at '\n'.
		p.addText(Utils.wrapText(page[1], p.innerWidth, p.font), 0);
		window.addItem(p);
		GameContext.layers[1] = window;
	}

	private void open() {
		// The current displayable is later cast to Canvas for getGameAction, so open must run
		// while the game's Canvas is showing.
		GameContext.canvas = Display.getDisplay(GameContext.midlet).getCurrent();
		GameContext.layers[0] = null;
		GameContext.layers[1] = null;
	}

	public final void paint(Graphics g) {
		BaseScreen screen = (BaseScreen) GameContext.layers[0];
		BaseScreen over = (BaseScreen) GameContext.layers[1];
		if (screen != null) {
			screen.paint(g);
		}
		if (over != null) {
			over.paint(g);
		}
		// Soft keys are painted last, over any window.
		if (screen != null) {
			screen.paintSoftKeys(g);
		}
		// The clip is reset to the full screen for the game's next paint.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Turns the game's key code into GameCore.keyCode/action and hands it to the window over the
	 * screen, or to the screen (its soft keys: left opens the menu grid, right goes back).
	 */
	public final void handleKey(int key) {
		int code;
		if (key == leftSoftKey) {
			code = 99;
		} else if (key == rightSoftKey) {
			code = 98;
		} else {
			// Other keys become MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
			code = ((Canvas) GameContext.canvas).getGameAction(key);
		}
		GameCore.instance.keyCode = code;
		GameCore.instance.action = code;
		BaseScreen screen = (BaseScreen) GameContext.layers[0];
		// A window over the screen takes every key, soft keys included.
		if (GameContext.layers[1] != null) {
			((BaseScreen) GameContext.layers[1]).onUpdate();
		} else if (screen != null) {
			if (code == 99) {
				GameContext.layers[1] = new MainMenu();
			} else if (code == 98) {
				screen.goBack();
			} else {
				screen.onUpdate();
			}
		}
		// The switch waits until the key is handled, so the screen that asked is not replaced
		// during its own update.
		if (nextScreen >= 0) {
			show(nextScreen);
			nextScreen = -1;
		}
		// Cleared so that no screen sees the same key twice.
		GameCore.instance.keyCode = 0;
		GameCore.instance.action = 0;
	}

	private void show(int number) {
		BaseScreen next;
		switch (number) {
		case 0:
			next = new GameScreen();
			break;
		case 6:
			next = new MessageScreen();
			break;
		case 16:
			next = new PendingMessage();
			break;
		// Unknown numbers return before onLeave and leave the current screen in place.
		default:
			return;
		}
		((BaseScreen) GameContext.layers[0]).onLeave();
		GameContext.layers[0] = next;
		next.onEnter();
	}

	public final boolean isFinished() {
		return GameContext.layers[0] == null && GameContext.layers[1] == null;
	}
}
