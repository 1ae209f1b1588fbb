/*
 * Drives one shared game through its real key handlers and checks the world through public static
 * state: the hero is GameState.layers[0], the party is GameState.backLayers, and TestDevice.seen
 * gathers the states passed while play ran. Each test places the hero next to something, then
 * walks and presses fire as a player would. Later tests build on what earlier ones left, such as
 * gold, inventory and party members, and the move to map 2 in n is undone by p.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.game.TestDevice.keys;
import static com.game.TestDevice.play;
import static com.game.TestDevice.screenText;
import static com.game.TestDevice.until;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 4 on the map: a new game from the title, then each job of the world as a player reaches it
 * with keys (tools/Art.java ENTITIES and tools/Scripts.java say where each thing stands and what its
 * event does). The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * The canvas returned by newGame; every test's key presses go to it.
     */
    static GameCanvas canvas;
    /** GameCanvas.state values and screens seen while {@link TestDevice#play} ran. */
    static Set<Integer> seen = TestDevice.seen;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = TestDevice.newGame();
    }

    /**
     * The party leader, whose position, gold, hp, level and inventory the tests read.
     */
    static Role hero() {
        return GameState.layers[0];
    }

    /** Holds a direction key until the hero has stopped (blocked) or passed the coordinate. */
    static void walk(int key, int to) throws Exception {
        TestDevice.serially(() -> canvas.keyPressed(key));
        // last[0] is the coordinate seen at the previous poll and last[2] is how many polls in a
        // row it has not changed.
        int[] last = { -1, -1, 0 };
        until(() -> {
            // Keys below -2 are left (-3) and right (-4), which move x; up (-1) and down (-2) move
            // y.
            int at = key < -2 ? hero().x : hero().y;
            last[2] = at == last[0] ? last[2] + 1 : 0;
            last[0] = at;
            Thread.sleep(20);
            // More than 8 unchanged polls, about 160 ms at 20 ms each, count as blocked; otherwise
            // up and left finish once the coordinate has fallen to the target, and down and right
            // once it has risen to it.
            return Boolean.valueOf(last[2] > 8 || (key == -1 || key == -3 ? at <= to : at >= to));
        });
        TestDevice.serially(() -> canvas.keyReleased(key));
        TestDevice.frames(2);
    }

    static void walk(int key) throws Exception {
        // Targets of -999 and 999 lie outside either map, so only being blocked ends this walk.
        walk(key, key == -1 || key == -3 ? -999 : 999);
    }

    /** Stands the hero at a spot of the map (test set-up; the job itself is then keys). */
    static void stand(int x, int y) throws Exception {
        GameCanvas.setActorPos(1, x, y, 2);
        GameState.renderer.centerOn(x, y);
        TestDevice.frames(2);
    }

    /** Walks into what stands that way and presses fire on it. */
    static void talk(int key) throws Exception {
        walk(key);
        keys(-5);
        play();
    }

    @Test
    public void a_newGameRunsTheOpeningThenTheHeroWalksMap1() throws Exception {
        // newGame has already played the opening, so its states are in seen before any test runs.
        assertTrue(seen.containsAll(java.util.Arrays.asList(14, 6, 105, 2)));
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(2, GameState.backLayers.length);
        assertEquals(200, hero().gold);
        walk(-1, 190);
        assertTrue(hero().y <= 190);
    }

    @Test
    public void b_walkingStopsAtWallsAndNpcsAndTheCameraFollows() throws Exception {
        stand(120, 200);
        walk(-1);
        // The hero stops 10 below the bottom of NPC 101's block, which spans y 120 to 135 for feet
        // at 130; test o finds the same gap.
        assertEquals(145, hero().y);
        walk(-2, 165);
        walk(-3);
        // Column 0's wall tiles end at x 16, and the hero stops 10 clear of them.
        assertEquals(26, hero().x);
        int camera = GameState.renderer.cameraX;
        walk(-4, 300);
        assertTrue(GameState.renderer.cameraX > camera);
        walk(-2);
        // Near x 300 the hero stops above NPC 111 (feet at 300, 270), whose block starts at y 260.
        assertEquals(257, hero().y);
    }

    /**
     * Scans the 55 slots of one inventory row; test i shows that row 2 holds what addMaterial
     * adds.
     */
    static boolean holds(int row, int id) {
        for (int i = 0; i < 55; i++) {
            if (hero().inventory.ids[row][i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any party member has this id.
     */
    static boolean inParty(int id) {
        for (int i = 0; i < GameState.backLayers.length; i++) {
            if (GameState.backLayers[i].id == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void c_fireOnAnNpcRunsItsEvent() throws Exception {
        stand(120, 200);
        // The script halts in state 10 for a choice; down then fire takes the second entry, which
        // gives no gold but sets map flag 0.
        talk(-1);
        assertTrue(seen.containsAll(java.util.Arrays.asList(2, 6, 14, 17)));
        assertEquals(10, GameCanvas.state);
        keys(-2, -5);
        play();
        assertEquals(200, hero().gold);
        assertEquals(1, GameState.mapFlags[0]);
    }

    @Test
    public void d_aChoiceMenuBranchesTheScript() throws Exception {
        stand(120, 200);
        talk(-1);
        // Fire alone takes the first entry: 100 gold and item 1, so gold goes from 200 to 300.
        keys(-5);
        play();
        assertEquals(300, hero().gold);
        assertTrue(holds(0, 1));
        // A second talk leaves gold at 300, so the gift is given only once.
        talk(-1);
        keys(-5);
        play();
        assertEquals(300, hero().gold);
    }

    @Test
    public void e_fireOnATalkZoneRunsItsEvent() throws Exception {
        stand(232, 170);
        // Zone 151 spans y 128 to 144, so the hero stops at 154, and fire runs its event through a
        // dialog (state 6).
        talk(-1);
        assertEquals(154, hero().y);
        assertTrue(seen.contains(6));
    }

    @Test
    public void f_steppingIntoATriggerZoneRunsItsEventOnce() throws Exception {
        stand(440, 160);
        // Holding up from y 160 enters trigger 131 (y 96 to 112); the key is held until subState
        // leaves 1, which shows the event has taken over.
        TestDevice.serially(() -> canvas.keyPressed(-1));
        until(() -> GameCanvas.subState != 1);
        TestDevice.serially(() -> canvas.keyReleased(-1));
        play();
        assertTrue(seen.contains(2));
        // Stepping 6 more up must not start the trigger again, so subState and state are back at
        // 1.
        walk(-1, hero().y - 6);
        TestDevice.frames(4);
        assertEquals(1, GameCanvas.subState);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void g_aChestGivesItsItem() throws Exception {
        stand(120, 200);
        // Down from 120, 200 reaches chest NPC 107 at 120, 270; its entity leaves the renderer and
        // its slot's sprite switches to action 1.
        talk(-2);
        assertTrue(holds(0, 3));
        assertTrue(holds(1, 5));
        assertEquals(null, GameState.renderer.findEntityById(1, 107));
        assertEquals(1, GameState.findSlot(107).sprite.getAction());
    }

    @Test
    public void h_aHeroJoinsThePartyAndOneLeaves() throws Exception {
        stand(50, 165);
        // NPC 103 adds hero 3 and its own slot goes; NPC 104 then removes hero 2, so the party
        // stays at two.
        talk(-1);
        assertTrue(inParty(3));
        assertEquals(null, GameState.findSlot(103));
        stand(190, 165);
        talk(-1);
        assertTrue(!inParty(2));
        assertEquals(2, GameState.backLayers.length);
    }

    @Test
    public void i_goldItemsEquipmentAndMaterialsAreGivenTakenAndChecked() throws Exception {
        stand(190, 235);
        // NPC 109 at 190, 270 costs 100 gold, taking it from the 300 left by d down to 200, and
        // puts equipment 4 in row 1.
        talk(-2);
        assertEquals(200, hero().gold);
        assertTrue(holds(1, 4));
        stand(190, 95);
        // NPC 113 at 190, 60 takes equipment 4 back for 60 gold, which brings gold from 200 to
        // 260.
        talk(-1);
        assertEquals(260, hero().gold);
        assertTrue(!holds(1, 4));
        stand(50, 95);
        // Without material 4, the trade with NPC 102 at 50, 60 gives nothing; once the material is
        // added, the same talk takes it and gives item 5.
        talk(-1);
        assertTrue(!holds(0, 5));
        hero().inventory.addMaterial((byte) 4);
        talk(-1);
        assertTrue(!holds(2, 4));
        assertTrue(holds(0, 5));
    }

    @Test
    public void j_aSkillIsLearnedAndLevelProgressGiven() throws Exception {
        stand(50, 235);
        // NPC 110 at 50, 270 teaches skill 1 and raises both party members to level 2.
        talk(-2);
        assertEquals(1, hero().skillIds[0]);
        assertEquals(2, hero().level);
        assertEquals(2, GameState.backLayers[1].level);
    }

    @Test
    public void k_aCutscenePlaysAndHandsControlBack() throws Exception {
        stand(360, 200);
        // The cutscene of NPC 112 at 400, 200 moves the hero and the teller, then must hand back
        // control with both at these positions.
        talk(-4);
        assertTrue(seen.containsAll(java.util.Arrays.asList(2, 6, 7, 8, 9, 11)));
        assertEquals(380, hero().x);
        assertEquals(200, hero().y);
        NpcSprite teller = GameState.findSlot(112);
        assertEquals(400, teller.x);
        assertEquals(200, teller.y);
    }

    @Test
    public void l_flyingCarriesTheHeroOverTheFence() throws Exception {
        stand(300, 235);
        // NPC 111 at 300, 270 carries the hero past the fence row, which covers y 320 to 336, to y
        // 350.
        talk(-2);
        assertEquals(350, hero().y);
    }

    @Test
    public void m_theSavePointSavesAndHealsAll() throws Exception {
        // With hp at 1, the heal shows as hp equal to maxHp.
        hero().hp = 1;
        stand(264, 235);
        // Walking up from 264, 235 reaches save zone 150 at 256, 192.
        walk(-1);
        keys(-5);
        until(() -> GameCanvas.state == 13 && GameCanvas.subState == 1);
        // In the save menu, down then fire heals, while fire alone writes the record store checked
        // below.
        keys(-2, -5);
        assertEquals(hero().maxHp, hero().hp);
        assertEquals(1, GameCanvas.state);
        keys(-5);
        until(() -> GameCanvas.state == 13 && GameCanvas.subState == 1);
        keys(-5);
        assertTrue(ItemMenuScreen.slotExists(null, GameState.recordStoreName));
        keys(-5);
        assertEquals(1, GameCanvas.state);
        // After breakTheSave, the same steps must put the asserted message on screen.
        TestDevice.breakTheSave();
        keys(-5);
        until(() -> GameCanvas.state == 13 && GameCanvas.subState == 1);
        keys(-5);
        assertTrue(screenText().contains("存档失败"));
        keys(-5);
    }

    @Test
    public void n_aDoorChangesTheMapWithItsLoadingScreenAndMusic() throws Exception {
        // Map 1 plays track 3.
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
        stand(448, 60);
        // Walking up from 448, 60 enters door trigger 130 (x 432 to 464, y 16 to 32); play then
        // runs the loading screen (105) into map 2, which uses track 1.
        walk(-1);
        play();
        assertTrue(seen.contains(105));
        assertEquals(2, GameState.renderer.mapId);
        assertEquals(1, GameCanvas.musicPlayer.currentTrack);
        assertEquals(1, MusicPlayer.musicOn);
    }

    @Test
    public void o_flyingIsRefusedWhereTheMapSetForbidsIt() throws Exception {
        stand(50, 235);
        // The hero stops at y 215, 10 below map 2's NPC 102 (feet at 50, 200); its event tries to
        // fly, and the refusal is a dialog whose first line is read through reflection.
        walk(-1);
        keys(-5);
        until(() -> GameCanvas.bubbleActive);
        keys(-5);
        until(() -> GameCanvas.state == 6);
        java.lang.reflect.Field lines = TestDevice.field(DialogBox.class, "messageLines");
        assertEquals("这里不能飞行!", ((String[]) lines.get(null))[0]);
        play();
        // Walking 12 more up leaves y at 215, so no flight happened.
        walk(-1, hero().y - 12);
        assertEquals(215, hero().y);
    }

    @Test
    public void p_theDoorLeadsBackToMap1() throws Exception {
        stand(120, 250);
        // Map 2's trigger 130 (y 288 to 304) returns the hero to map 1 at 448, 70 with track 3;
        // slot 103 stays empty, so the join from h outlasts the map change.
        walk(-2);
        play();
        assertEquals(1, GameState.renderer.mapId);
        assertEquals(448, hero().x);
        assertEquals(70, hero().y);
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
        assertEquals(null, GameState.findSlot(103));
    }

    @Test
    public void q_theZeroKeyShowsTheMissionHint() throws Exception {
        // 48 is the key code of the 0 key (Canvas.KEY_NUM0).
        keys(48);
        assertEquals(3, GameCanvas.state);
        assertEquals(18, GameCanvas.menu.state);
        assertTrue(TestDevice.screenText().contains("去村口找村长谈谈。"));
        keys(-5);
        until(() -> GameCanvas.state == 1);
    }

    @Test
    public void r_pausingWaitsForAnyKey() throws Exception {
        // hideNotify pauses the game; any key, fire here, resumes it, and music stays on track 3.
        TestDevice.serially(() -> canvas.hideNotify());
        java.lang.reflect.Field paused = TestDevice.field(GameCanvas.class, "paused");
        assertEquals(Boolean.TRUE, paused.get(canvas));
        keys(-5);
        assertEquals(Boolean.FALSE, paused.get(canvas));
        assertEquals(3, GameCanvas.musicPlayer.currentTrack);
    }

    @Test
    public void s_aScriptGivesGoldAbove32767() throws Exception {
        ScriptInterpreter script = new ScriptInterpreter();
        // giveGold 40000, its int little-endian.
        TestDevice.field(ScriptInterpreter.class, "code").set(script, new byte[] { 45, 0x40, (byte) 0x9c, 0, 0 });
        // The operand 40000 does not fit in a signed 16-bit value, so the sum checks that it is
        // read as a full int.
        int gold = hero().gold;
        script.execute(canvas);
        assertEquals(gold + 40000, hero().gold);
    }
}
