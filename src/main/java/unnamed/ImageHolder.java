package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image placed as one item of a panel.
 */
public final class ImageHolder extends Item {
	public Image image;

	public ImageHolder(Image image) {
		this.image = image;
		// The size is taken once; a null image throws here.
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	public void paint(Graphics g) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
