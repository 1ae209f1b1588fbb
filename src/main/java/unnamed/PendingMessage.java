package unnamed;

/**
 * The message opened with 查看 (screen 16), shown as a plain page: sender, time and text. source is
 * 0 for a private message, 1 for a system one. Opening a message marks it read.
 */
public final class PendingMessage extends BaseScreen {
	public static MessageRecord message;
	public static int source;

	public PendingMessage() {
		// message and source must be set before this screen is built.
		title = message.sender;
		ContentPanel p = new ContentPanel();
		p.paddingX = 4;
		p.paddingY = 4;
		p.lineSpacing = 4;
		p.setBounds(x, y, width, height);
		// Only a private message's time is millisecond text to format; a system time is shown as
		// given.
		p.addSubText(source == 0 ? Utils.formatDate(message.time) : message.time, 0x808080);
		p.addText(Utils.wrapText(message.content, p.innerWidth, p.font), 0);
		addItem(p);
		// Skips the store write for a message already read; markRead also stores each id at most
		// once.
		if (message.status == 0) {
			Utils.markRead(message.id);
			message.status = 1;
		}
	}

	/**
	 * Back to the messages.
	 */
	public void goBack() {
		GameContext.controller.nextScreen = 6;
	}
}
