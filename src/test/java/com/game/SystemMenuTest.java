/*
 * Drives the system menu on one shared new game, tests in name order. The menu keeps its cursor
 * between visits: c moves down twice to settings, then d needs one down for help and e one more
 * for the main menu entry. Each test ends back on the map except e, which leaves for the title.
 */
package com.game;

import static com.game.TestDevice.keys;
import static com.game.TestDevice.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6, the system menu (right soft key on the map, ItemMenuScreen paintMenu/handleMenuKey) from a new game:
 * 存档, 读档, 设置, 帮助, 主菜单 from the top. /bin/mapset.bin lets map 1 save and map 2 not.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
    @BeforeClass
    public static void newGame() throws Exception {
        TestDevice.newGame();
    }

    /**
     * Same reflective read of the ItemMenuScreen field as in CharacterMenuTest.
     */
    static Object menu(String field) throws Exception {
        return CharacterMenuTest.menu(field);
    }

    @Test
    public void a_saveWhereTheMapAllowsItAndNotElsewhere() throws Exception {
        // Right soft key opens the menu, fire picks the top entry, saving.
        keys(-7, -5);
        assertTrue(screenText().contains("存档成功！"));
        // The save created the game's record store.
        assertTrue(ItemMenuScreen.slotExists(null, GameState.recordStoreName));
        keys(-5, -7);
        GameCanvas.setActorPos(1, 120, 250, 1);
        // Map 2 is one where mapset.bin forbids saving.
        GameCanvas.loadMapAt(2, 120, 250);
        TestDevice.play();
        keys(-7, -5);
        assertTrue(screenText().contains("此地不能存档！"));
        keys(-5, -7);
    }

    @Test
    public void b_aSaveThatFailsSaysSo() throws Exception {
        GameCanvas.setActorPos(1, 448, 70, 2);
        // Back on map 1, where saving is allowed, so only the broken record store can make it
        // fail.
        GameCanvas.loadMapAt(1, 448, 70);
        TestDevice.play();
        // Deleting record 2 makes the save's write of that record fail.
        TestDevice.breakTheSave();
        keys(-7, -5);
        assertTrue(screenText().contains("存档失败！"));
        keys(-5, -7);
    }

    @Test
    public void c_settingsTurnTheSoundOffAndOn() throws Exception {
        keys(-7, -2, -2, -5);
        assertTrue(screenText().contains("开"));
        keys(-5);
        // Fire toggles the sound; musicOn goes 1 to 0 and back to 1.
        assertEquals(0, MusicPlayer.musicOn);
        assertTrue(screenText().contains("关"));
        keys(-5);
        assertEquals(1, MusicPlayer.musicOn);
        keys(-7, -7);
    }

    @Test
    public void d_helpShowsItsPages() throws Exception {
        keys(-7, -2, -5);
        assertTrue(screenText().contains("方向键上(或2键)"));
        keys(-2, -2, -2);
        // Three down presses leave scroll at 2.
        assertEquals(2, menu("scroll"));
        keys(-7, -7);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void e_mainMenuAsksThenGoesBackToTheTitle() throws Exception {
        keys(-7, -2, -5, -7);
        assertTrue(screenText().contains("确定返回？"));
        keys(-5);
        // Confirming leaves the map for the title screen, screen 4.
        TestDevice.until(() -> GameCanvas.screen == 4);
    }
}
