package com.game;

import static com.game.TestDevice.keys;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6, save and load: a game changed as its events change it (the hero moved and turned, 玄清 joined and
 * 苏晴 left, gold, goods, equipment worn and carried, a material, a map flag, an achievement counter, chest 107
 * opened, the teller moved and marked) is saved with 存档 on map 1 and comes back after 读档, after continue on
 * the title, and after the program starts again. Each check compares the two records the game writes
 * (GameMap.toBytes, GameCanvas.saveState) as the loaded game writes them again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * saved is taken before any load; loaded, taken in a_, is what b_ and c_ compare against.
     */
    static byte[][] saved;
    static byte[][] loaded;

    @BeforeClass
    public static void saveAChangedGame() throws Exception {
        GameCanvas canvas = TestDevice.startGame();
        keys(-5, -5);
        TestDevice.play();
        GameCanvas.setActorPos(1, 300, 250, 3);
        GameState.renderer.centerOn(300, 250);
        GameCanvas.addHero(3, 1000, 0);
        GameCanvas.mergeHero(3);
        GameCanvas.addToParty(3);
        GameCanvas.removeFromParty(2);
        Role hero = GameState.layers[0];
        hero.gold = 777;
        hero.inventory.addGoods(2);
        hero.inventory.addItem(6);
        hero.inventory.addMaterial((byte) 3);
        hero.helmId = 4;
        hero.refreshStats();
        GameCanvas.setMapFlag((byte) 4, (byte) 9);
        GameState.statistics[5] = 4;
        GameCanvas.killNpc(107);
        canvas.placeNpc(21, 300, 100, 2);
        GameCanvas.setNpcEffect((byte) 21, (byte) 2);
        // System menu, 存档, fire to dismiss the message, close.
        keys(-7, -5, -5, -7);
        saved = snapshot();
    }

    /** Both records as the running game writes them now; record 2 without its tail, the NPC list. */
    static byte[][] snapshot() throws Exception {
        byte[] state = GameCanvas.saveState(GameState.layers);
        // The tail is 1 byte plus 5 per NPC: with 20 NPCs, 101 bytes are cut.
        return new byte[][] { GameState.renderer.toBytes(), Arrays.copyOf(state, state.length - 1 - 5 * GameState.npcs.length),
                state };
    }

    @Test
    public void a_loadOnTheSystemMenuBringsTheSavedGameBack() throws Exception {
        // Changes made after the save, so the load must undo them.
        GameState.layers[0].gold = 1;
        GameCanvas.setActorPos(1, 100, 100, 2);
        GameCanvas.setMapFlag((byte) 4, (byte) 0);
        // System menu, down to 读档, fire.
        keys(-7, -2, -5);
        TestDevice.play();
        loaded = snapshot();
        assertArrayEquals(saved[0], loaded[0]);
        // Record 2 is compared without its NPC tail; the teller and chest are checked one by one
        // below.
        assertArrayEquals(saved[1], loaded[1]);
        NpcSprite teller = GameState.findSlot(112);
        assertEquals(300, teller.x);
        assertEquals(100, teller.y);
        assertEquals(2, teller.effect);
        assertEquals(290, GameState.renderer.findEntityById(1, 112).x);
        assertNull(GameState.renderer.findEntityById(1, 107));
    }

    @Test
    public void b_continueOnTheTitleBringsItBack() throws Exception {
        // Through 主菜单 back to the title, then continue.
        keys(-7, -1, -1, -5, -7, -5);
        TestDevice.until(() -> GameCanvas.screen == 4);
        keys(-5);
        TestDevice.play();
        assertArrayEquals(loaded[0], snapshot()[0]);
        // Here the whole record 2, NPC tail included, must match.
        assertArrayEquals(loaded[2], snapshot()[2]);
    }

    /** In a fresh copy of the program's classes (their statics new, the record store kept): continue on the title. */
    public static byte[][] startAgainAndContinue() throws Exception {
        // The in-memory record store is kept by the parent loader's MicroEmulator, so continue
        // finds the save.
        TestDevice.startGame();
        keys(-5, -5);
        TestDevice.play();
        return snapshot();
    }

    @Test
    public void c_startingTheProgramAgainBringsItBack() throws Exception {
        java.lang.reflect.Field running = TestDevice.field(GameCanvas.class, "running");
        // Clears the first copy's static running flag before a second copy of the program starts.
        running.set(null, Boolean.FALSE);
        // MicroEmulator runs a MIDlet in a class loader of its own; a new one gives the program new statics.
        URL[] classes = { GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation(),
                SaveLoadTest.class.getProtectionDomain().getCodeSource().getLocation() };
        ClassLoader fresh = new URLClassLoader(classes, SaveLoadTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // MicroEmulator, JUnit and the JDK come from the parent, so the in-memory record
                // store is shared; program classes are defined anew.
                if (!name.startsWith("com.game.") && !name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                // The lock and findLoadedClass keep each class from being defined twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // The fresh TestDevice starts with ready false; true skips setUp, so the emulator is not
        // set up a second time.
        java.lang.reflect.Field ready = TestDevice.field(fresh.loadClass("com.game.TestDevice"), "ready");
        ready.set(null, Boolean.TRUE);
        // Called by reflection because the fresh SaveLoadTest is a different class; byte[][] comes
        // from the JDK and so crosses loaders.
        byte[][] again = (byte[][]) fresh.loadClass("com.game.SaveLoadTest").getMethod("startAgainAndContinue").invoke(null);
        assertArrayEquals(loaded[0], again[0]);
        assertArrayEquals(loaded[2], again[2]);
    }
}
