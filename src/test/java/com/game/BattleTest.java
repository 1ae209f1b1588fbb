/*
 * Drives real battles through the running game: the class setup starts it once, seeds the party
 * and fixes the random source, then each test builds a map-event script, presses keys and polls
 * with until. The battle's private fields are read through reflection (in, get, set) instead of by
 * looking at the screen. State is shared across tests in one JVM: the game itself, the party's
 * stats and inventory, learned skills and the static roll. So every test returns to the map, by
 * flee or by winning, with roll back at 50, before the next test starts its battle.
 */
package com.game;

import static com.game.TestDevice.keys;
import static com.game.TestDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles as a map event starts them (script ops addEnemy 95, addBoss 74, enterBattle 80, enterBattleIntro 41,
 * then end), keys in, numbers out. Party: 林风 (1) and 苏晴 (2) on map 1. GfxUtil's Random is fixed to
 * {@link #roll}, so randomInt(n) = roll % n: 50 hits hero 1 without a critical, 5 makes a critical, 95 misses.
 */
public class BattleTest {
    /**
     * The running game, which in() needs to reach its battleScene instance.
     */
    static GameCanvas canvas;
    /**
     * Read afresh on each nextInt call, so a change takes effect at the next random draw without
     * replacing the Random again.
     */
    static int roll = 50;

    @BeforeClass
    public static void partyOnMap1() throws Exception {
        canvas = TestDevice.startGame();
        set(GfxUtil.class, null, "random", new Random() {
            public int nextInt() {
                return roll;
            }
        });
        GameCanvas.addHero(1, 100, 120);
        GameCanvas.addHero(2, 100, 120);
        GameCanvas.mergeHero(2);
        GameCanvas.addToParty(2);
        GameCanvas.loadMap(1);
        // An empty script, just the end op, lets the freshly loaded map reach the same settled
        // state that later waits look for.
        event();
        until(() -> GameCanvas.screen == 6 && GameCanvas.subState == 1);
    }

    /** Runs ops as a map event does, then op 1 (end) once they are done. */
    static void event(int... ops) throws Exception {
        // One more byte than ops for the trailing end op: event(80, 1) builds {80, 1, 1}.
        byte[] code = new byte[ops.length + 1];
        for (int i = 0; i < ops.length; i++) {
            code[i] = (byte) ops[i];
        }
        code[ops.length] = 1;
        // The interpreter is a static field, so get takes a null object; resetting position to 0
        // makes it read the new code from its start.
        Object interpreter = get(GameCanvas.class, null, "interpreter");
        set(ScriptInterpreter.class, interpreter, "code", code);
        set(ScriptInterpreter.class, interpreter, "position", Integer.valueOf(0));
        // The map waits in this class watch for subState to come back to 1 after this reset to 0.
        GameCanvas.subState = 0;
    }

    /** A battle against regular enemies (ids from enemy.bin), on background 1, with hero 1 picked next. */
    static void battle(int... enemies) throws Exception {
        // Five ints per addEnemy (95, id, three zeros) and six for enterBattle (80, background 1,
        // three zeros, enemy count). battle(1, 2) gives {95,1,0,0,0, 95,2,0,0,0, 80,1,0,0,0,2}, 16
        // ints, which event turns into 17 bytes.
        int[] ops = new int[enemies.length * 5 + 6];
        for (int i = 0; i < enemies.length; i++) {
            ops[i * 5] = 95;
            ops[i * 5 + 1] = enemies[i];
        }
        ops[enemies.length * 5] = 80;
        ops[enemies.length * 5 + 1] = 1;
        ops[enemies.length * 5 + 5] = enemies.length;
        event(ops);
        ready();
    }

    /** Waits for hero selection (state 2). */
    static void ready() throws Exception {
        // Screen 7 is the battle. Waiting for the effect to end as well keeps key presses from
        // landing while an animation plays.
        until(() -> GameCanvas.screen == 7 && BattleScene.state == 2 && !((Boolean) in("effectActive")).booleanValue());
    }

    /** Hero turn: pick hero h (0 or 1) with down presses, then a menu entry (0 攻击 1 技能 2 物品 3 防御 4 逃跑). */
    static void command(int h, int entry) throws Exception {
        ready();
        // Down steps through the heroes until h is the active one. For h = 0 no key is pressed if
        // hero 1 already leads.
        press(-2, () -> in("activeHero") == hero(h));
        keys(-5);
        press(-2, () -> ((Integer) in("menuIndex")).intValue() == entry);
        keys(-5);
    }

    /** Hero h casts a skill it has learned (GameCanvas.learnSkill, op 11, before the battle). */
    static void cast(int h, int skill) throws Exception {
        command(h, 1);
        // skillIndex is the cursor into the hero's skillIds, so down is pressed until the entry
        // under it holds the wanted skill id.
        press(-2, () -> hero(h).skillIds[((Integer) in("skillIndex")).intValue()] == skill);
        keys(-5);
    }

    /** Hero h tries to flee and fails (roll 50): the turn passes. */
    static void pass(int h) throws Exception {
        command(h, 4);
        // The extra fire press after the menu choice is needed before the battle moves on to the
        // next hero; flee and the defeat test do the same.
        keys(-5);
    }

    /** Flees (roll 10 succeeds) and waits for the map with the event ended. */
    static void flee() throws Exception {
        roll = 10;
        ready();
        // Commands whichever hero is active, so command's press loop has no hero switch to make.
        command(in("activeHero") == hero(0) ? 0 : 1, 4);
        keys(-5);
        until(() -> GameCanvas.screen == 6 && GameCanvas.subState == 1);
        // Puts back the default roll that the other tests expect.
        roll = 50;
    }

    /** Waits until the enemy phase is over and the heroes pick again. */
    static void round() throws Exception {
        // Waits for state 5 first, so ready cannot match the hero-selection state left over from
        // before the enemies acted.
        until(() -> BattleScene.state == 5);
        ready();
    }

    /**
     * Adds up every slot of hero 1's inventory row that holds id, so split stacks count as one
     * total. The tests use row 0 for goods, 1 for equipment and 2 for materials.
     */
    static int count(int row, int id) {
        int n = 0;
        for (int i = 0; i < 55; i++) {
            if (hero(0).inventory.ids[row][i] == id) {
                n += hero(0).inventory.counts[row][i];
            }
        }
        return n;
    }

    static Role hero(int i) {
        // Heroes are read from GameState.backLayers: index 0 is 林风, 1 is 苏晴.
        return GameState.backLayers[i];
    }

    /** A field of the running BattleScene. */
    static Object in(String field) throws Exception {
        // Passes the canvas's battleScene as the object, so each call sees the battle that is
        // running at that moment.
        return get(BattleScene.class, get(GameCanvas.class, canvas, "battleScene"), field);
    }

    static Object get(Class<?> c, Object o, String field) throws Exception {
        Field f = TestDevice.field(c, field);
        return f.get(o);
    }

    static void set(Class<?> c, Object o, String field, Object value) throws Exception {
        Field f = TestDevice.field(c, field);
        f.set(o, value);
    }

    /** Presses a key (at most 16 times) until done. */
    static void press(int key, Callable<Boolean> done) throws Exception {
        // done is checked before every press, so nothing is pressed when it already holds. After
        // 16 presses the assert below fails instead of looping on.
        for (int i = 0; i < 16 && !done.call().booleanValue(); i++) {
            keys(key);
        }
        assertTrue(done.call().booleanValue());
    }

    @Test
    public void battleWithIntroLoadsEnemyRecordsAndBattleMusicAndFleeingEndsIt() throws Exception {
        // Enemy 2 is added before enemy 1, so it is GameState.enemies[0]; op 41 starts the battle
        // with an intro.
        event(95, 2, 0, 0, 0, 95, 1, 0, 0, 0, 41, 1, 2);
        ready();
        // Track 4 plays during the battle and track 3 comes back on the map after fleeing.
        assertEquals(4, GameCanvas.musicPlayer.currentTrack);
        Monster2 bandit = GameState.enemies[0];
        assertEquals("山贼", bandit.name);
        assertArrayEquals(new int[] {160, 160, 18, 26, 8}, new int[] {bandit.hp, bandit.maxHp, bandit.minDamage, bandit.maxDamage, bandit.defense});
        flee();
        assertArrayEquals(new int[] {0, 3}, new int[] {GameState.enemies.length, GameCanvas.musicPlayer.currentTrack});
    }

    @Test
    public void upAndDownPickTheHeroWhoActs() throws Exception {
        battle(1);
        assertSame(hero(0), in("activeHero"));
        keys(-2);
        assertSame(hero(1), in("activeHero"));
        keys(-2);
        assertSame(hero(0), in("activeHero"));
        // Up from hero 1 wraps to hero 2, fire picks 苏晴 and opens the command menu (state 3), and
        // the back key (-7) returns to state 2.
        keys(-1, -5);
        assertSame(hero(1), in("activeHero"));
        assertEquals(3, BattleScene.state);
        keys(-7);
        assertEquals(2, BattleScene.state);
        flee();
    }

    @Test
    public void commandMenuWrapsOverItsFiveEntries() throws Exception {
        battle(1);
        keys(-5);
        String[] labels = (String[]) in("menuLabels");
        assertArrayEquals(new String[] {"攻击", "技能", "物品", "防御", "逃跑"}, labels);
        // Up from entry 0 wraps to 4; three downs then go 4 → 0 → 1 → 2.
        keys(-1);
        assertEquals(4, in("menuIndex"));
        keys(-2, -2, -2);
        assertEquals(2, in("menuIndex"));
        keys(-7);
        flee();
    }

    @Test
    public void attackHitsTheChosenEnemyWithACriticalAndTheDeadEnemyBursts() throws Exception {
        battle(1, 2);
        // Roll 5 makes the attack a critical, which adds 5 to minDamage in the expected damage.
        // The resist line then scales that by resist − 100 percent, so a resist of 110 adds a
        // tenth.
        roll = 5;
        command(0, 0);
        // One down moves the target from enemy 1 to the bandit in slot 1; the preview shows the
        // chosen target.
        keys(-2);
        Monster2 bandit = GameState.enemies[1];
        assertSame(bandit, ((Actor[]) in("preview"))[0]);
        Role h = hero(0);
        int damage = (100 - bandit.defense + h.skillPoints) * (h.minDamage + 5) / 100;
        damage += damage * (h.resist - 100) / 100;
        keys(-5);
        until(() -> ((Boolean) in("effectActive")).booleanValue());
        assertEquals(damage, ((int[]) in("effectValue"))[0]);
        until(() -> bandit.hp == 0 && ((Boolean) in("effectsShown")).booleanValue());
        assertEquals(bandit.x, ((int[]) in("effectPosX"))[0]);
        // The other enemy keeps its full 120 HP, so only the chosen target was hit.
        assertEquals(120, GameState.enemies[0].hp);
        roll = 50;
        flee();
    }

    @Test
    public void skillWithoutEnoughMpIsRefusedWithItsMessage() throws Exception {
        GameCanvas.learnSkill(1, 1);
        battle(1);
        // Seven MP is one short of the 8 the next test shows skill 1 costs. The refusal shows a
        // message (state 7), fire goes back to the menu (state 3) and no MP is spent.
        hero(0).mp = 7;
        cast(0, 1);
        assertEquals(7, BattleScene.state);
        assertEquals("没有足够的气量！", get(BattleScene.class, null, "message"));
        keys(-5);
        assertEquals(3, BattleScene.state);
        assertEquals(7, hero(0).mp);
        keys(-7, -7);
        flee();
    }

    @Test
    public void oneEnemySkillHitsTheChosenEnemyAndCostsItsMp() throws Exception {
        GameCanvas.learnSkill(1, 1);
        battle(5, 5);
        Role h = hero(0);
        h.mp = h.maxMp;
        cast(0, 1);
        assertEquals(4, BattleScene.state);
        // State 4 is the target pick for a one-enemy skill: down moves to the second tree (260 HP)
        // and fire casts it.
        keys(-2, -5);
        Monster2 tree = GameState.enemies[1];
        int damage = (h.minDamage + 60) * (100 - tree.defense + h.skillPoints) / 100;
        ready();
        assertArrayEquals(new int[] {260, Math.max(0, 260 - damage), h.maxMp - 8}, new int[] {GameState.enemies[0].hp, tree.hp, h.mp});
        flee();
    }

    @Test
    public void twoEnemySkillHitsBothWithoutAChoice() throws Exception {
        GameCanvas.learnSkill(1, 4);
        battle(5, 5);
        Role h = hero(0);
        h.mp = h.maxMp;
        cast(0, 4);
        // Skill 4 goes straight from the skill list to both trees, with no state 4 step; 12 is the
        // trees' defense written out.
        int left = Math.max(0, 260 - (h.minDamage + 40) * (100 - 12 + h.skillPoints) / 100);
        ready();
        assertArrayEquals(new int[] {left, left}, new int[] {GameState.enemies[0].hp, GameState.enemies[1].hp});
        flee();
    }

    @Test
    public void healSkillsRestoreAllAlliesOrTheChosenOne() throws Exception {
        GameCanvas.learnSkill(1, 28);
        GameCanvas.learnSkill(2, 25);
        hero(0).hp = 50;
        hero(1).hp = 50;
        battle(1);
        hero(0).mp = hero(0).maxMp;
        hero(1).mp = hero(1).maxMp;
        cast(0, 28);
        cast(1, 25);
        assertEquals(4, BattleScene.state);
        keys(-5);
        until(() -> BattleScene.state == 5 && ((Boolean) in("enemyPhase")).booleanValue());
        // Skill 28 heals every ally by 20% of their own maxHp, and skill 25 heals the chosen ally,
        // the one fire picks first, by 30%. With a maxHp of 120, hero 1 would reach 50 + 24 + 36 =
        // 110, under the cap.
        assertEquals(Math.min(hero(0).maxHp, 50 + hero(0).maxHp * 20 / 100 + hero(0).maxHp * 30 / 100), hero(0).hp);
        assertEquals(50 + hero(1).maxHp * 20 / 100, hero(1).hp);
        round();
        flee();
    }

    @Test
    public void reviveSkillRaisesTheFallenAllyWhoThenActs() throws Exception {
        GameCanvas.learnSkill(2, 31);
        // A fallen 林风 leaves 苏晴 as the first active hero. After the revive he stands at 30% of
        // maxHp and takes the next turn.
        hero(0).hp = 0;
        battle(1);
        hero(1).mp = hero(1).maxMp;
        assertSame(hero(1), in("activeHero"));
        cast(1, 31);
        ready();
        assertEquals(hero(0).maxHp * 30 / 100, hero(0).hp);
        assertSame(hero(0), in("activeHero"));
        flee();
    }

    @Test
    public void attackGuardBuffLowersDamageForThreeRounds() throws Exception {
        GameCanvas.learnSkill(1, 7);
        battle(1);
        hero(0).mp = hero(0).maxMp;
        cast(0, 7);
        keys(-5);
        ready();
        assertEquals(3, hero(0).atkTurns);
        int hp = hero(0).hp;
        pass(1);
        round();
        // The guard takes 10 more points off the share of enemy 1's 17-point hit. With a speed of
        // 10, the hit would be 17 × 80 / 100 = 13.
        assertEquals(hp - 17 * (100 - hero(0).speed - 10) / 100, hero(0).hp);
        // Each round after the first lowers atkTurns by one, from 2 to 1 to 0.
        for (int turns = 2; turns > 0; turns--) {
            assertEquals(turns, hero(0).atkTurns);
            pass(0);
            pass(1);
            round();
        }
        assertEquals(0, hero(0).atkTurns);
        flee();
    }

    @Test
    public void goodsHealOneAllyOrTheTeamAndAreUsedUp() throws Exception {
        GameCanvas.giveEquipment(1);
        GameCanvas.giveEquipment(3);
        int first = count(0, 1);
        hero(0).hp = 50;
        hero(1).hp = 50;
        battle(1);
        command(0, 2);
        // Fire picks the first goods (id 1), down moves the target to 苏晴, and fire uses it for a
        // 30% heal; the stack then holds one less.
        keys(-5, -2, -5);
        until(() -> BattleScene.state == 2 && in("activeHero") == hero(1));
        assertEquals(50 + hero(1).maxHp * 30 / 100, hero(1).hp);
        assertEquals(first - 1, count(0, 1));
        command(1, 2);
        // Right moves the goods cursor until it rests on id 3, the team heal; afterwards hero 1 is
        // at 250 or maxHp and none of id 3 are left.
        press(-4, () -> ((byte[]) in("itemIds"))[((Integer) in("cursorPos")).intValue()] == 3);
        keys(-5);
        until(() -> BattleScene.state == 5 && ((Boolean) in("enemyPhase")).booleanValue());
        assertEquals(Math.min(hero(0).maxHp, 250), hero(0).hp);
        assertEquals(0, count(0, 3));
        round();
        flee();
    }

    @Test
    public void defendingHeroTakesOnlyOneDamage() throws Exception {
        battle(1);
        int hp = hero(0).hp;
        command(0, 3);
        // Defending sets boosted at once. The enemy hit then costs exactly 1 HP, and boosted is
        // cleared once the round is over.
        assertTrue(hero(0).boosted);
        command(1, 3);
        round();
        assertEquals(hp - 1, hero(0).hp);
        assertFalse(hero(0).boosted);
        flee();
    }

    @Test
    public void enemiesHitARandomHeroMissAndStunnedOnesSkip() throws Exception {
        battle(1, 1);
        // One reviveTicks makes the second enemy skip its attack; the count is at 0 after the
        // round. With roll 50 only hero 1 is hit, and roll 95 then makes both attacks miss.
        GameState.enemies[1].reviveTicks = 1;
        int hp0 = hero(0).hp;
        int hp1 = hero(1).hp;
        pass(0);
        pass(1);
        round();
        assertEquals(hp0 - 17 * (100 - hero(0).speed) / 100, hero(0).hp);
        assertEquals(0, GameState.enemies[1].reviveTicks);
        assertEquals(hp1, hero(1).hp);
        roll = 95;
        pass(0);
        pass(1);
        round();
        assertEquals(hp0 - 17 * (100 - hero(0).speed) / 100, hero(0).hp);
        assertEquals(hp1, hero(1).hp);
        flee();
    }

    @Test
    public void victoryGivesDropsGoldExpAndALevelThenTheMapWithItsMusic() throws Exception {
        Role h = hero(0);
        int x = h.x, y = h.y, gold = h.gold, level = h.level, exp = hero(1).exp;
        int material = count(2, 1), goods = count(0, 1), helm = count(1, 4);
        // Twelve short of nextExp, so the 12 exp from enemy 1 raises 林风 one level. 苏晴 gains the
        // same 12, with no level message of her own.
        h.exp = h.nextExp - 12;
        battle(1);
        // With roll 1 the kill yields all three drops listed in the first message page; each fire
        // press moves on to the next page.
        roll = 1;
        command(0, 0);
        keys(-5);
        until(() -> BattleScene.state == 7 && ((Boolean) in("messagesReady")).booleanValue());
        assertArrayEquals(new String[] {"获得物品:铁矿石", "获得物品:金创药", "获得物品:布帽", "获得金钱：10", "获得经验：12"}, (String[]) in("messageLines"));
        assertArrayEquals(new int[] {material + 1, goods + 1, helm + 1, gold + 10}, new int[] {count(2, 1), count(0, 1), count(1, 4), h.gold});
        keys(-5);
        assertEquals("林风到达" + (level + 1) + "级", ((String[]) in("messageLines"))[0]);
        assertEquals(exp + 12, hero(1).exp);
        keys(-5);
        assertEquals("战斗胜利!!", ((String[]) in("messageLines"))[0]);
        keys(-5);
        until(() -> GameCanvas.screen == 6 && GameCanvas.subState == 1);
        assertArrayEquals(new int[] {x, y, 3}, new int[] {h.x, h.y, GameCanvas.musicPlayer.currentTrack});
        roll = 50;
    }
}
