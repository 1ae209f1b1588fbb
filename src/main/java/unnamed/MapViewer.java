package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.game.GameState;

/**
 * Looks around the current map: the direction keys move the map camera, and the map is drawn
 * with nothing on it.
 */
public final class MapViewer {

	/** Moves the camera by speed pixels: 1 up, 2 down, 3 left, 4 right. */
	public final void move(int dir, int speed) {
		// Direction values outside 1 to 4 leave the camera where it is.
		switch (dir) {
		case 1:
			GameState.renderer.scroll(0, -speed);
			break;
		case 2:
			GameState.renderer.scroll(0, speed);
			break;
		case 3:
			GameState.renderer.scroll(-speed, 0);
			break;
		case 4:
			GameState.renderer.scroll(speed, 0);
			break;
		default:
			break;
		}
	}

	public final void paint(Graphics g, Font font) {
		// Only the map renderer paints here; the font set after it is left for whatever the caller
		// draws next.
		GameState.renderer.paint(g);
		g.setFont(font);
	}
}
