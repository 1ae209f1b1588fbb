package com.game;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device headless, once per JVM, with record stores in memory, so
 * that tests can use Display, Image, Font and RecordStore.
 */
public final class TestDevice {
    private static boolean ready;

    private TestDevice() {
    }

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        ArrayList<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    private static GameCanvas canvas;

    /** Starts GameMIDlet once per JVM as the host does and waits for the title screen (screen 4, the logo first). */
    public static synchronized GameCanvas startGame() throws Exception {
        setUp();
        if (canvas == null) {
            GameMIDlet midlet = new GameMIDlet();
            // The host runs the game thread in the MIDlet's context; a plain thread here finds it this way.
            org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
            midlet.startApp();
            Field made = GameMIDlet.class.getDeclaredField("gameCanvas");
            made.setAccessible(true);
            canvas = (GameCanvas) made.get(midlet);
            for (int i = 0; i < 400 && GameCanvas.screen != 4; i++) {
                Thread.sleep(25);
            }
        }
        return canvas;
    }

    /** Presses and releases one key on the game canvas, as the host does. */
    public static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Lets the game thread run about n frames. */
    public static void frames(int n) throws InterruptedException {
        Thread.sleep((long) n * GameState.frameRate);
    }
}
