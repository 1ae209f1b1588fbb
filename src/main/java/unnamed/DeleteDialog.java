package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Asks before the selected message is deleted: fire or the left soft key (确定) deletes, the right
 * soft key (取消) closes the dialog.
 */
public final class DeleteDialog extends BaseScreen {
	private MessageScreen screen;
	private String message;
	private String[] screenKeys;

	public DeleteDialog(MessageScreen screen) {
		this.screen = screen;
		// GameManager paints only the soft keys of layers[0], so the labels are swapped there.
		// onUpdate puts them back.
		screenKeys = screen.softKeys;
		screen.softKeys = new String[] { "确定", "取消" };
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public void paintBackground(Graphics g) {
		// A box three lines high, with the message on the middle line.
		int h = FONT.getHeight() * 3;
		int top = baseY + (baseHeight - h) / 2;
		g.setClip(baseX, baseY, baseWidth, baseHeight);
		Utils.drawHighlight(g, 0xFFFFFF, baseX + 20, top, baseWidth - 40, h);
		Utils.drawBorder(g, 0x2E94D4, baseX + 20, top, baseWidth - 40, h);
		g.setFont(FONT);
		g.setColor(0x000000);
		g.drawString(message, baseX + baseWidth / 2, top + FONT.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	public void onUpdate() {
		int k = GameCore.instance.keyCode;
		// 8 (fire) and 99 (left soft key) delete; 98 (right soft key) only closes. Other keys are
		// ignored.
		if (k == 8 || k == 99 || k == 98) {
			// The dialog clears itself from layers[1] before the delete runs.
			GameContext.layers[1] = null;
			screen.softKeys = screenKeys;
			if (k != 98) {
				MessageScreen.deleteSelected(screen);
			}
		}
	}
}
