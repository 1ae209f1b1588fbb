package com.game;

import static com.game.BattleTest.hero;
import static com.game.BattleTest.in;
import static com.game.TestDevice.keys;
import static com.game.TestDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Lost battles (BattleTest's party and helpers, in a JVM of their own as the last one ends on the title). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest {
    /**
     * Name order runs the title test last, so the title screen it ends on is not inherited by
     * other tests.
     */
    @BeforeClass
    public static void partyOnMap1() throws Exception {
        BattleTest.partyOnMap1();
    }

    /**
     * The boss battle of map 2 (addBoss 1 = enemy 18 狼王, two 狼妖): fleeing fails, the boss fells hero 1 (1 HP),
     * the first 狼妖 hero 2, and the second 狼妖 finds no hero left to attack.
     */
    static void loseToTheBoss() throws Exception {
        // At 1 HP each, one hit from each enemy fells the pair.
        hero(0).hp = 1;
        hero(1).hp = 1;
        // addBoss 1, two addEnemy 7, then enterBattle on background 1 with 3 as its last byte, the
        // enemy count, as in battle().
        BattleTest.event(74, 1, 95, 7, 0, 0, 0, 95, 7, 0, 0, 0, 80, 1, 0, 0, 0, 3);
        // Roll 10 makes a normal flee succeed, so this failure comes from the boss battle.
        BattleTest.roll = 10;
        for (int h = 0; h < 2; h++) {
            BattleTest.command(h, 4);
            assertFalse(((Boolean) in("fleeSuccess")).booleanValue());
            keys(-5);
            until(() -> BattleScene.state != 5);
        }
        until(() -> BattleScene.state == 7 && "战斗失败".equals(BattleTest.get(BattleScene.class, null, "message")));
        keys(-5);
    }

    @Test
    public void fleeingFromABossFailsAndTheLostBattleReturnsToTheMap() throws Exception {
        int x = hero(0).x;
        loseToTheBoss();
        until(() -> GameCanvas.screen == 6 && GameCanvas.subState == 1);
        // After the loss, HP stays 1, hero 1 is back at the same x, and map music 3 plays.
        assertArrayEquals(new int[] {1, 1, x, 3}, new int[] {hero(0).hp, hero(1).hp, hero(0).x, GameCanvas.musicPlayer.currentTrack});
    }

    @Test
    public void lostBattleWithNoLivesLeftGoesToTheTitle() throws Exception {
        // With no lives left the loss goes to screen 4 instead of the map.
        GameCanvas.lives = 0;
        loseToTheBoss();
        until(() -> GameCanvas.screen == 4);
    }
}
