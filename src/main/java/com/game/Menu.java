package com.game;

import javax.microedition.lcdui.Graphics;

// This class represents a menu with customizable options
public final class Menu {

	// Array of menu option labels
	private String[] labels;

	// Array of values associated with each menu option
	private String[] values;

	// Index of the currently selected menu option
	private byte selected;

	// Menu constructor
	public Menu(String[] labelArray, String[] valueArray) {
		// Initialize the menu with the provided labels and values
		this.labels = labelArray;
		// The arrays are stored, not copied; values must have at least as many entries as labels,
		// each parseable as an integer within byte range.
		this.values = valueArray;
	}

	// Draws the menu on the screen
	public final void draw(Graphics g) {
		// Draw the menu box with the specified dimensions and position
		GfxUtil.drawStyledBox(g, (GameState.screenWidth - 106 >> 1), (GameState.screenHeight - (labels.length * 17 + 14) >> 1), 106, labels.length * 20 + 6, 1, 8328531, GameCanvas.rectImages[0]);

		// Set the font for drawing text
		g.setColor(0);
		g.setFont(GameState.font);

		// Highlight the currently selected menu option
		g.setColor(1809396);
		// The highlight and the labels step 20 pixels per row, and so does the box height.
		g.fillRect((GameState.screenWidth - 106 + 10 >> 1), (GameState.screenHeight - (labels.length * 17 + 14)) / 2 + 8 + selected * 20, 106, 18);

		// Draw each menu option
		for (int i = 0; i < labels.length; ++i) {
			// Use black text for the unselected options
			g.setColor(0);

			// Draw the label text for the current option
			if (i != selected) {
				// Centered text x: with width 240 and a 60-pixel label, (240-60+10)>>1 = 95.
				GfxUtil.drawText(g, labels[i], (GameState.screenWidth - GameState.font.stringWidth(labels[i]) + 10 >> 1), (BaseCanvas.screenHeight >> 1) - (labels.length * 17 >> 1) + 4 + i * 20, 0);
			} else {
				// Use white text for the selected option
				g.setColor(16777215);
				// Draw the label text for the selected option
				GfxUtil.drawText(g, labels[i], (GameState.screenWidth - GameState.font.stringWidth(labels[i]) + 10 >> 1), (BaseCanvas.screenHeight >> 1) - (labels.length * 17 >> 1) + 4 + i * 20, 0);
			}
		}
	}

	// Handles key inputs for menu interaction
	public final void handleKey(ScriptInterpreter scriptInterpreter, int id, int keyCode) {
		// Negative codes are the device soft/navigation keys, paired with the numeric keypad
		// equivalents 5, 8 and 2.
		switch (keyCode) {
			case -5 :
			case 53 : { // 5 key
				// Use the script interpreter to jump to the specified label
				scriptInterpreter.jumpTo((byte) Integer.parseInt(values[selected]));
				// Set the game's subscreen to the default (0)
				GameCanvas.subState = 0;
				break;
			}

			case -2 :
			case 56 : { // 8 key
				// Wraps to 0 after the last label; with 3 labels, selection 2 goes to 0.
				selected = (byte) (++selected % labels.length); // Move the menu selection down by one option
				break;
			}

			case -1 :
			case 50 : { // 2 key
				// Selection is a byte, so decrement from 0 gives -1 and is caught here.
				if (--selected < 0) {
					selected = (byte) (labels.length - 1); // Wrap around to the end of the list if necessary
				}
				break;
			}
		}
	}
}
