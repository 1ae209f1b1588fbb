package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The running kit: its two layers (layers[0] the screen, layers[1] a window, menu or dialog over
 * it), the manager that switches screens, the MIDlet and the displayable it returns to, and the
 * calls to the platform.
 */
public final class GameContext {
	/**
	 * GameManager casts each layer to BaseScreen, so only BaseScreens may be stored here.
	 */
	public static Object[] layers = new Object[2];
	public static GameManager controller;
	/** The entries of the menu grid that the platform enables. */
	public static boolean[] menuEnabled = new boolean[8];
	public static Image messageIcon;
	/** Total and page of the last fetch. */
	public static int lastTotal;
	public static int lastPage;
	/** Show InfoEditor's screens through Display and canvas rather than through the game's MIDlet. */
	public static boolean directDisplay;
	public static MIDlet midlet;
	public static Object canvas;

	private GameContext() {
	}

	/**
	 * Registers the game with the platform, which answers the menu entries it enables.
	 */
	public static void register(int appId, String appKey, String secret) {
		// The array is replaced by whatever the platform returns.
		menuEnabled = PlatformServer.register(appId, appKey, secret);
		// Drawn here, not loaded: a filled 12x9 box, its border, and lines from the top corners
		// down to (6, 5).
		messageIcon = Image.createImage(12, 9);
		Graphics g = messageIcon.getGraphics();
		g.setColor(0xF0C040);
		g.fillRect(0, 0, 12, 9);
		g.setColor(0x806020);
		g.drawRect(0, 0, 11, 8);
		g.drawLine(0, 0, 6, 5);
		g.drawLine(6, 5, 11, 0);
	}

	public static Vector fetchMessages(int page, int size) {
		Vector v = PlatformServer.messages(page, size);
		// Copied right after each fetch; the next fetch overwrites them.
		lastTotal = PlatformServer.total;
		lastPage = PlatformServer.page;
		return v;
	}

	/**
	 * all: every system message, paged; otherwise the latest ones.
	 */
	public static Vector fetchSystemMessages(int page, int size, boolean all) {
		Vector v = PlatformServer.systemMessages(page, size, all);
		lastTotal = PlatformServer.total;
		lastPage = PlatformServer.page;
		return v;
	}

	public static boolean deleteMessage(String id) {
		return PlatformServer.delete(id);
	}

	/**
	 * Covers the screen until the task that fetches clears layers[1].
	 */
	public static void showLoading() {
		// This BaseScreen handles no keys, so while it is in layers[1] every key is swallowed.
		BaseScreen loading = new BaseScreen();
		loading.title = "正在加载...";
		// Replaces any window already in layers[1].
		layers[1] = loading;
	}
}
