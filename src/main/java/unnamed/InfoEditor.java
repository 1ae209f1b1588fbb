/*
 * Collects a line of text from the player, showing either a form with one text field or a
 * full-screen text box depending on the mode, then returning to the game canvas. setMode picks the
 * screen and its input constraints and makes it current. The lazily built form, text box, field
 * and alert are reused across calls, so each showing first resets their contents and commands. OK
 * and cancel both go back to the canvas, either through the display directly or through the
 * midlet, as GameContext.directDisplay selects. OK also passes the editor and its mode to the
 * listener.
 */
package unnamed;

import com.game.GameMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InfoEditor implements CommandListener, ItemCommandListener {
	private Command backCommand = new Command("返回", Command.BACK, 0);
	private Command okCommand = new Command("确定", Command.OK, 0);
	private Command cancelCommand = new Command("取消", Command.CANCEL, 0);
	private Form form;
	private TextBox textBox;
	private TextField textField;
	private Alert alert;
	/**
	 * Kept from setMode so commandAction can tell the listener which request the entered text
	 * answers.
	 */
	private byte mode;
	
	/**
	 * Called only after a confirmed OK; when null the editor just returns to the canvas.
	 */
	public InputListener listener;
	/**
	 * Static, so one value is shared by every instance; when non-null it pre-fills the text box
	 * each time it is shown.
	 */
	public static String presetText = null;

	private Form getForm() {
		if (this.form == null) {
			this.form = new Form(null);
            this.form.setCommandListener(this);
		}
		return this.form;
	}
	
	public final TextBox getTextBox() {
		if (this.textBox == null) {
			// Built with room for 100 characters, but showTextBox lowers the limit to 50 before
			// each use.
			this.textBox = new TextBox(null, null, 100, TextField.ANY);
            this.textBox.setCommandListener(this);
		}
		return this.textBox;
	}

	public final TextField getTextField() {
		if (this.textField == null) {
			// No command listener is set here because the field sits on the form, and the form
			// carries the commands.
			this.textField = new TextField(null, null, 16, TextField.ANY);
		}
		return this.textField;
	}

	private Alert getAlert() {
		if (this.alert == null) {
			this.alert = new Alert(null);
		}
		return this.alert;
	}
	
	/**
	 * A mode matching no case skips the setup and still shows the form as last built, with its old
	 * contents.
	 */
	public final void setMode(byte mode) {
		this.mode = mode;
		// modes 9, 11, 13 and 14 edit free text in the text box, all others use the form field
		boolean useTextBox = false;
		switch (mode) {
		case 1:
		case 4:
		case 5:
		case 6:
			this.showInput(null, TextField.ANY);
			break;
		case 3:
		case 10:
		case 12:
        	this.showInput(null, TextField.NUMERIC);
			break;
		case 9:
        case 11:
		case 13:
		case 14:
        	useTextBox = true;
        	this.showTextBox("信息编辑");
			break;
		}
		// Either way the chosen screen replaces the canvas, so input goes to it until OK or cancel
		// switches back.
		if (useTextBox) {
			if (GameContext.directDisplay) {
                    Display.getDisplay(GameContext.midlet).setCurrent(this.getTextBox());
            } else {
                    GameMIDlet.instance.setCurrent(this.getTextBox());
            }
		} else {
			if (GameContext.directDisplay) {
                    Display.getDisplay(GameContext.midlet).setCurrent(this.getForm());
            } else {
                    GameMIDlet.instance.setCurrent(this.getForm());
            }
		}
	}
	
	private void showInput(final String s, final int constraints) {
		// Clearing the form and removing the commands before adding them again keeps the field and
		// each command on the form only once across repeated calls.
		this.getForm().deleteAll();
		this.form.removeCommand(this.okCommand);
		this.form.removeCommand(this.backCommand);
		this.getTextField().setMaxSize(16);
		this.getTextField().setString("");
		// setConstraints can throw if the current text breaks the new constraints; the field is
		// emptied first, and any exception is ignored, leaving the previous constraints in place.
		try {
			this.getTextField().setConstraints(constraints);
		} catch (Exception ex) {
		}
		this.form.addCommand(this.okCommand);
		this.form.addCommand(this.cancelCommand);
		this.form.append(this.textField);
	}

	private void showTextBox(final String title) {
		// setMaxSize can cut existing text, so the box is emptied before the limit changes and
		// only then filled from presetText.
		this.getTextBox().setString("");
		this.textBox.removeCommand(this.okCommand);
		this.textBox.removeCommand(this.backCommand);
		this.textBox.setString("");
		this.textBox.setTitle(title);
		this.textBox.setMaxSize(50);
		if (presetText != null) {
			this.textBox.setString(presetText);
		}
		this.textBox.addCommand(this.okCommand);
		this.textBox.addCommand(this.cancelCommand);
	}

	/**
	 * Text comes from the field whenever it has ever been built, otherwise from the text box; a
	 * null string skips both the return to the canvas and the listener.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == this.okCommand) {
			String string;
			if (this.textField != null) {
				string = this.textField.getString();
			} else {
				string = this.textBox.getString();
			}
			if (string != null) {
				boolean valid = true;
				if (string.length() < 0) {
						valid = false;
						getAlert().setTitle("错误");
						getAlert().setString("长度输入过短，正确输入为5-12位之间!");
						getAlert().setTimeout(2000);
						getAlert().setType(AlertType.INFO);
						if (GameContext.directDisplay) {
						    Display.getDisplay(GameContext.midlet).setCurrent(alert, this.form);
						} else {
						    GameMIDlet.instance.display.setCurrent(alert, this.form);
						}
				}
				if (valid) {
					if (GameContext.directDisplay) {
					    // Full-screen mode is set again after the canvas becomes current, since a
					    // form or text box was just showing.
					    Display.getDisplay(GameContext.midlet).setCurrent((Displayable) GameContext.canvas);
					    ((Canvas) GameContext.canvas).setFullScreenMode(true);
					} else {
					    GameMIDlet.instance.showCanvas();
					}
					if (this.listener != null) {
						this.listener.onInput(this, this.mode);
					}
				}
			}
		} else if (command == this.cancelCommand) {
			if (GameContext.directDisplay) {
                Display.getDisplay(GameContext.midlet).setCurrent((Displayable) GameContext.canvas);
                ((Canvas) GameContext.canvas).setFullScreenMode(true);
			} else {
			    GameMIDlet.instance.showCanvas();
			}
		}
	}

	/**
	 * Inserting at size() adds the item's label to the end of the text box contents.
	 */
	public final void commandAction(final Command command, final Item item) {
		this.getTextBox().insert(item.getLabel(), this.getTextBox().size());
	}
}
