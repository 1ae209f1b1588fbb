/*
 * Acts as the MIDlet entry point: the constructor publishes this instance and its Display in
 * static fields, the first startApp builds the game canvas and shows it, and later startApp and
 * pauseApp calls go to the canvas's restore and save hooks.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
    private GameCanvas gameCanvas;
    public static Display display;
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        this.gameCanvas.saveOnHide();
    }

    protected void startApp() {
        if (this.gameCanvas == null) {
            this.gameCanvas = new GameCanvas(instance);
            display.setCurrent(gameCanvas);
        }else
            this.gameCanvas.restoreOnShow();
    }

    public final void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Puts the game canvas back on screen.
     */
    public final void showCanvas() {
        display.setCurrent(gameCanvas);
    }

    /**
     * Drops the canvas reference before destroyApp and notifyDestroyed so it can be collected; a
     * MIDletStateChangeException is only printed.
     */
    public final void quit() {
        try {
            this.gameCanvas = null;
            System.gc();
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            System.out.println(e.toString());
        }
    }
}
