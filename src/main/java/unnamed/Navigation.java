package unnamed;

/**
 * Where a screen that needs a round trip goes, and the screen (tab) to come back to.
 */
public final class Navigation {
	public static int targetScreen;
	public static int targetTab;

	private Navigation() {
	}
}
