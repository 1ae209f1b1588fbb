/*
 * Record pairing an image with a label, code and tag.
 */
package com.game;

import javax.microedition.lcdui.Image;

public final class ImageEntry {
    public Image image;
    public String label;
    public short code;
    byte tag;
}
