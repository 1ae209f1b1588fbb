package com.game;

import javax.microedition.lcdui.Image;

/**
 * What a pop-up panel shows: an animated sprite over a background image, with a title and its
 * text.
 */
public final class AdPopup {
	/**
	 * An Effect, so release drops its sheet and image.
	 */
	public Effect sprite;
	public Image background;
	public String title;
	public String content;
}
