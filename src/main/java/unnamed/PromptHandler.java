package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A yes/no prompt: the left soft key or fire answers it.
 */
public final class PromptHandler {
	private static PromptHandler instance;
	private boolean done;

	public static PromptHandler getInstance() {
		if (instance == null) {
			instance = new PromptHandler();
		}
		return instance;
	}

	public final void handle(int key) {
		// The left soft key (-6), fire (-5) and 5 all answer. done is never cleared in this class,
		// so the shared instance stays answered.
		if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
			this.done = true;
		}
	}

	public final boolean isDone() {
		return this.done;
	}
}
