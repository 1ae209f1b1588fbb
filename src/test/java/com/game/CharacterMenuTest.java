/*
 * Drives the character menu by key presses on one shared new game, and JUnit runs the tests in
 * name order, so later tests rely on what earlier ones did: the refine in e is the achievement
 * claimed in f. Each test ends with right soft keys (-7) back on the map so the next opens the
 * menu afresh with the left soft key (-6). Checks read the text of one paint through screenText,
 * or the game's state directly.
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
 * Issue 6, the character menu (left soft key on the map, ItemMenuScreen paint/handleKey), from a new game: 林风 (job 1, 铁剑) and 苏晴 in the party. Tabs from the top: status, equipment, items,
 * skills, achievements, refine (down/up move, fire enters, the right soft key closes each level).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterMenuTest {
    /**
     * Party slot 0, the leader whose inventory every tab shows and changes.
     */
    static Role hero;

    @BeforeClass
    public static void newGame() throws Exception {
        TestDevice.newGame();
        hero = GameState.layers[0];
    }

    /**
     * Reads a private field of the live ItemMenuScreen held in GameCanvas.menu, for cursor and
     * page values no painted text shows; SystemMenuTest uses it too.
     */
    static Object menu(String field) throws Exception {
        java.lang.reflect.Field f = TestDevice.field(ItemMenuScreen.class, field);
        return f.get(GameCanvas.menu);
    }

    @Test
    public void a_statusShowsEachHeroAndTheRightSoftKeyCloses() throws Exception {
        keys(-6, -5);
        assertTrue(screenText().contains("林风"));
        keys(-4);
        assertTrue(screenText().contains("苏晴"));
        // The first right soft key leaves the status page and the menu stops running; the second
        // returns the canvas to state 1, the map.
        keys(-7);
        assertEquals(false, GameCanvas.menu.running);
        keys(-7);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void b_equipmentIsChangedRefusedBelowItsLevelAndTakenOff() throws Exception {
        // From the asserts below, equipment id 4 is the helmet worn as helmId 4, and id 8 is the
        // piece the hero's level refuses.
        hero.inventory.addItem(4);
        hero.inventory.addItem(8);
        keys(-6, -2, -5, -5, -5);
        assertTrue(screenText().contains("布帽"));
        keys(-5);
        assertEquals(4, hero.helmId);
        // The starting maximum of 190 plus the helmet's 30.
        assertEquals(190 + 30, hero.maxHp);
        keys(-1, -5, -5, -5);
        assertTrue(screenText().contains("等级不够!"));
        // The refusal leaves the starting weapon, id 1, in place.
        assertEquals(1, hero.weaponId);
        keys(-5, -2, -5, -2, -5);
        assertEquals(0, hero.helmId);
        assertEquals(190, hero.maxHp);
        // Taking the helmet off puts id 4 back in the first slot of the equipment row (row 1).
        assertEquals(4, hero.inventory.ids[1][0]);
        keys(-7, -7);
    }

    @Test
    public void c_medicineIsUsedOnOneHeroOrOnTheTeam() throws Exception {
        // Two id 1 goods stack into slot 0 with count 2; id 3 takes slot 1.
        hero.inventory.addGoods(1);
        hero.inventory.addGoods(1);
        hero.inventory.addGoods(3);
        Role su = GameState.layers[1];
        hero.hp = 10;
        su.hp = 10;
        keys(-6, -2, -2, -5);
        assertTrue(screenText().contains("药品"));
        keys(-5, -5, -5, -2, -5);
        // 10 + 110 * 30 / 100 = 10 + 33 = 43 with integer division, so id 1 heals one hero by 30
        // percent of 110.
        assertEquals(10 + 110 * 30 / 100, su.hp);
        assertEquals(1, hero.inventory.counts[0][0]);
        // Right moves to id 3, used on the team: both heroes end at 190 and 110, and slot 1
        // empties because only one was held.
        keys(-4, -5, -5);
        assertEquals(190, hero.hp);
        assertEquals(110, su.hp);
        assertEquals(0, hero.inventory.ids[0][1]);
        // Left and right page through the item tab's rows, goods, then equipment, then materials.
        keys(-7, -4);
        assertTrue(screenText().contains("装备"));
        keys(-4);
        assertTrue(screenText().contains("材料"));
        keys(-7, -7);
    }

    @Test
    public void d_skillsShowEachHerosSkillsAndDescriptions() throws Exception {
        // Gives the leader skill 1 so the skills tab has a name and description to paint.
        hero.skillIds[0] = 1;
        keys(-6, -2, -2, -2, -5);
        String text = screenText();
        assertTrue(text.contains("破") && text.contains("全力劈向"));
        keys(-4);
        assertTrue(screenText().contains("苏晴"));
        keys(-7, -7);
    }

    @Test
    public void e_refineMakesABetterPieceOrNeedsTheRightMaterial() throws Exception {
        hero.inventory.addMaterial((byte) 2);
        hero.inventory.addMaterial((byte) 7);
        // The first attempt uses the wrong material and is refused.
        keys(-6, -1, -5, -5, -5, -2, -5, -5, -2, -5, -5);
        assertTrue(screenText().contains("材料不足"));
        keys(-5, -1, -5, -4, -5, -2, -5, -5);
        assertTrue(screenText().contains("炼化成功"));
        // Success uses up the piece in equipment slot 0 and the material in row 2 slot 1, and adds
        // id 14 in equipment slot 2.
        assertEquals(0, hero.inventory.ids[1][0]);
        assertEquals(14, hero.inventory.ids[1][2]);
        assertEquals(0, hero.inventory.ids[2][1]);
        keys(-5, -7, -7);
    }

    @Test
    public void f_achievementsFourAPageClaimedWhenTheirCounterIsMet() throws Exception {
        // Up twice from status wraps past refine to achievements.
        keys(-6, -1, -1, -5, -5);
        assertTrue(screenText().contains("条件未满足"));
        keys(-5);
        // Eighteen right presses reach achievement 18; at four a page, 18 / 4 = 4, the page
        // asserted next.
        for (int i = 0; i < 18; i++) {
            keys(-4);
        }
        assertEquals(4, menu("page"));
        assertTrue(screenText().contains("炼化一件装备"));
        keys(-5);
        assertTrue(screenText().contains("领取成功"));
        // The refine done in e met this achievement's counter; its reward lands in row 2 slot 1,
        // which that refine emptied.
        assertTrue(GameState.achievements[18]);
        assertEquals(6, hero.inventory.ids[2][1]);
        keys(-5, -7, -7);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void g_theArmourBreakTierRaisesArmourBreak() throws Exception {
        // With mpTier 1, refreshStats gives skillPoints 5 + 5; setting it back to 0 and refreshing
        // restores the shared hero.
        hero.mpTier = 1;
        hero.refreshStats();
        assertEquals(5 + 5, hero.skillPoints);
        hero.mpTier = 0;
        hero.refreshStats();
    }
}
