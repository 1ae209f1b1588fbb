package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game.GameState;
import com.game.GfxUtil;
import com.game.Renderable;

/**
 * A tile image standing on the map and drawn in the depth-sorted list; like a decoration, y is its
 * bottom edge.
 */
public final class MapObject implements Renderable {
	private int x;
	private int y;
	private TileImage tile;

	public MapObject(int x, int y, TileImage tile) {
		this.x = x;
		this.y = y;
		this.tile = tile;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final void draw(Graphics g, int camX, int camY) {
		Image image = this.tile.image;
		// Anchor 36 is BOTTOM | LEFT, so (x, y) is the bottom-left corner of the drawn image.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), this.tile.transform, this.x - camX, this.y - camY, 36);
	}

	/**
	 * Tests the image box against a screen-sized rectangle whose corner is (camX, camY).
	 */
	public final boolean contains(int camX, int camY) {
		Image image = this.tile.image;
		// The box top is y minus the image height, the same bottom anchor draw uses. Without it
		// the visibility test would be one image height off.
		return GfxUtil.rectsIntersect(this.x, this.y - image.getHeight(), image.getWidth(), image.getHeight(), camX, camY,
				GameState.screenWidth, GameState.screenHeight);
	}
}
