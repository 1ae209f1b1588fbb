package unnamed;

/**
 * Fetches the system messages (latest or a page of all) off the game thread, puts the new list in
 * the screen and clears the loading cover. The list keeps the focus while all are shown.
 */
public final class NextPageTask extends Thread {
	private MessageScreen screen;

	public NextPageTask(MessageScreen screen) {
		this.screen = screen;
	}

	public void run() {
		MessageScreen.loadPage(screen);
		// The private list goes too, so after this task only the new system panel is in the
		// screen.
		screen.items.removeElement(screen.myPanel);
		screen.items.removeElement(screen.systemPanel);
		MessageScreen.rebuildSystemPanel(screen);
		screen.items.addElement(screen.systemPanel);
		if (MessageScreen.isShowAll(screen)) {
			screen.systemPanel.focused = true;
			screen.systemPanel.activate();
		}
		// Clearing layer 1 removes the loading cover. It comes last, once the new list and the
		// focus are in place.
		GameContext.layers[1] = null;
	}
}
