package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One tile of a tileset: its image, its id in the map's tile layers, and the drawRegion transform
 * it is drawn with.
 */
public final class TileImage {
	public Image image;
	public short id;
	/**
	 * A Sprite TRANS_ value, passed unchanged to drawRegion by MapObject.
	 */
	public int transform;

	public TileImage(Image image, short id, int transform) {
		this.image = image;
		this.id = id;
		this.transform = transform;
	}
}
