/*
 * Starts GameMIDlet on the headless test device and checks that the title screen is reached with
 * every data table loaded, that the first key moves the title menu past its opening state, and
 * that hiding the canvas at the title shows a pause message that a key clears.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start: GameMIDlet on MicroEmulator loads every table, shows the logo, then after a key the title menu. */
public class GameStartTest {
    @Test
    public void startReachesTheTitleWithEveryTableLoaded() throws Exception {
        GameCanvas canvas = TestDevice.startGame();
        // Screen 4 is the title; startGame waits up to ten seconds for it.
        assertEquals(4, GameCanvas.screen);
        // Each lookup probes an entry far into its table, so a table that stopped loading early
        // fails here.
        assertNotNull(GameState.mapSets.get(23));
        assertNotNull(GameState.weapons.get(34));
        assertNotNull(GameState.goods.getGoods(6));
        assertNotNull(GameState.materials.get(8));
        assertNotNull(GameState.enemyTemplates.get(33).name);
        assertNotNull(GameState.skills.getSkill(36).name);
        assertNotNull(GameState.roleInfo.missions[28].hint);
        Field title = TestDevice.field(GameCanvas.class, "titleMenu");
        MenuScreen menu = (MenuScreen) title.get(canvas);
        // State 0 before any key, state 1 after fire.
        assertEquals(0, menu.state);
        // Called straight from the test thread, not through serially as keys does.
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        assertEquals(1, menu.state);
    }

    @Test
    public void hiddenAtTheTitleItPausesUntilAKey() throws Exception {
        GameCanvas canvas = TestDevice.startGame();
        // The call the host makes when the canvas is hidden.
        canvas.hideNotify();
        assertTrue(TestDevice.screenText().contains("按任意键继续"));
        TestDevice.keys(-6);
        assertTrue(!TestDevice.screenText().contains("按任意键继续"));
    }
}
