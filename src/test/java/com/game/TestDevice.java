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
    /**
     * Guards the one set-up per JVM; a fresh copy of this class in SaveLoadTest has it set by
     * hand.
     */
    private static boolean ready;

    private TestDevice() {
    }

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        // Set before any AWT class is loaded.
        System.setProperty("java.awt.headless", "true");
        Field emulator = field(Headless.class, "emulator");
        // Constructing Headless creates the Common kept in its private field.
        Common common = (Common) emulator.get(new Headless());
        ArrayList<String> args = new ArrayList<String>();
        // Record stores in memory: each JVM starts with no save, which TitleMenuTest relies on.
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    private static GameCanvas canvas;

    /** Starts GameMIDlet once per JVM as the host does and waits for the title screen (screen 4, the logo first). */
    public static synchronized GameCanvas startGame() throws Exception {
        setUp();
        // One game per JVM: later calls return the same canvas, so test classes share it and its
        // state.
        if (canvas == null) {
            GameMIDlet midlet = new GameMIDlet();
            // The host runs the game thread in the MIDlet's context; a plain thread here finds it this way.
            org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
            midlet.startApp();
            Field made = field(GameMIDlet.class, "gameCanvas");
            canvas = (GameCanvas) made.get(midlet);
            // Waits up to 10 s (400 × 25 ms) and does not fail on timeout.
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
        // frameRate is taken as milliseconds per frame.
        Thread.sleep((long) n * GameState.frameRate);
    }

    /** Runs r on the display's event thread, where the host delivers keys and paints, and waits for it. */
    static void serially(final Runnable r) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        GameMIDlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        // Waits at most 10 s and does not report a timeout.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Presses the keys one by one as the host delivers them (never during a paint), two frames apart. */
    public static void keys(int... codes) throws InterruptedException {
        for (final int code : codes) {
            serially(() -> key(code));
            // Two frames let the game thread act on the key before the next one.
            frames(2);
        }
    }

    /** The strings one paint of the game draws, run together (a menu draws some words one character a line). */
    public static String screenText() throws InterruptedException {
        final StringBuffer text = new StringBuffer();
        final org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
        final java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
        // Clip set to the whole 240×320 image.
        awt.setClip(0, 0, 240, 320);
        final javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s);
            }
        };
        // Painted on the event thread so it never overlaps the host's own paint.
        serially(() -> canvas.paint(g));
        return text.toString();
    }

    /** Waits up to 12 s for done. */
    public static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // 400 × 30 ms = 12 s; the final assert makes a timeout fail.
        for (int i = 0; i < 400 && !done.call().booleanValue(); i++) {
            Thread.sleep(30);
        }
        org.junit.Assert.assertTrue("timed out", done.call().booleanValue());
    }

    /** GameCanvas.state values (and 100 + screen off the map) seen while {@link #play} ran. */
    public static final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();

    /**
     * Plays the running event through as a player does (fire on bubbles and message boxes, the left soft key
     * on a picture) until a choice menu waits or the hero may walk again on the map (after a map load, once its
     * black bars slid out).
     */
    public static void play() throws Exception {
        seen.clear();
        final Field sliding = field(GameCanvas.class, "scrolling");
        until(() -> {
            seen.add(Integer.valueOf(GameCanvas.screen == 6 ? GameCanvas.state : 100 + GameCanvas.screen));
            // Fire on a bubble with no sprite, or on a message box (state 6); the left soft key on
            // a picture (state 14).
            if (GameCanvas.screen == 6 && (GameCanvas.state == 2 && GameCanvas.bubbleActive && !GameCanvas.spriteActive
                    || GameCanvas.state == 6)) {
                keys(-5);
            } else if (GameCanvas.screen == 6 && GameCanvas.state == 14) {
                keys(-6);
            }
            frames(1);
            // Done when a choice menu waits (state 10, subState not 0) or the hero may walk (state
            // 1, subState 1, bars no longer sliding).
            return Boolean.valueOf(GameCanvas.screen == 6 && (GameCanvas.state == 10 && GameCanvas.subState != 0
                    || GameCanvas.state == 1 && GameCanvas.subState == 1 && !sliding.getBoolean(null)));
        });
    }

    /** Starts the game, chooses 新游戏 on the title and plays the opening until the hero walks map 1. */
    public static GameCanvas newGame() throws Exception {
        startGame();
        keys(-5, -5);
        play();
        return canvas;
    }

    /** Drops record 2 of the save, so that the next save's write of it fails. */
    public static void breakTheSave() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(GameState.recordStoreName, false);
        store.deleteRecord(2);
        store.closeRecordStore();
    }

    /** A field of the program, opened for reading and writing. */
    public static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        // The program's fields are private; this opens them for reading and writing.
        f.setAccessible(true);
        return f;
    }
}
