package unnamed;

/**
 * A private or system message as the platform sends it. status 1 is read. time is milliseconds
 * (as text) for a private message, and already written out for a system one.
 */
public final class MessageRecord {
	public String id;
	public String sender;
	public String time;
	public String content;
	/**
	 * 0 is unread. PendingMessage sets 1 when the message is opened.
	 */
	public int status;
}
