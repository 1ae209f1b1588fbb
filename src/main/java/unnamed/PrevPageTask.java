package unnamed;

/**
 * Fetches the private messages of the current page off the game thread, puts the new list in the
 * screen with the focus on its first row and clears the loading cover.
 */
public final class PrevPageTask extends Thread {
	private MessageScreen screen;

	public PrevPageTask(MessageScreen screen) {
		this.screen = screen;
	}

	public void run() {
		MessageScreen.reloadMessages();
		// The old panel is removed before it is rebuilt, so the screen never holds both.
		screen.items.removeElement(screen.myPanel);
		screen.buildMyPanel();
		screen.items.addElement(screen.myPanel);
		screen.myPanel.focused = true;
		screen.myPanel.activate();
		// The cover goes last, after the list and its focus are set.
		GameContext.layers[1] = null;
	}
}
