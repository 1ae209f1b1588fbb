/*
 * Checks where GfxUtil.drawScrollingText puts a string that fits its box, by catching the x passed
 * to drawString on an off-screen 240 by 320 image.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** GfxUtil's one-line text box, which the battle, item menu and picture screens draw descriptions and counts in. */
public class DrawingTest {
    @Test
    public void shortTextIsCentredInItsBoxAndEmptyTextAfterItDraws() throws Exception {
        TestDevice.startGame();
        // One-element array, so the anonymous Graphics can record the x.
        final int[] drawnX = new int[1];
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 240, 320);
        // Overrides drawString to record x and draw nothing.
        Graphics g = new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                drawnX[0] = x;
            }
        };
        int width = g.getFont().stringWidth("灵草:1");
        GfxUtil.drawScrollingText(g, "灵草:1", 3, 43, 86, 92, 20);
        // Centred: box x 43 plus half the 92 left over after the text; a 40-wide string gives 43 +
        // 26 = 69.
        assertEquals(43 + (92 - width) / 2, drawnX[0]);
        // An empty string after a drawn one must return without throwing; nothing else is
        // asserted.
        GfxUtil.drawScrollingText(g, "", 3, 43, 86, 92, 20);
    }
}
