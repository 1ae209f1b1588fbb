package unnamed;

/**
 * Told when InfoEditor's OK has returned to the canvas.
 */
public interface InputListener {
	/**
	 * editor is the InfoEditor that took the text (read it through getTextField or getTextBox);
	 * mode is the mode it was opened with.
	 */
	void onInput(Object editor, byte mode);
}
