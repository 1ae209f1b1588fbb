package com.game;

import static com.game.TestDevice.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6, the shops as map 1's shopkeepers open them (their event: a bubble, then GameCanvas.openShop ->
 * ShopMenu.open): 杂货铺 (npc 105 at 50,200: type 0, goods 1-6 then materials 1-8) and 兵器铺 (npc 106 at
 * 190,200: type 1, equipment 1-7). Tabs 买, 卖, 离开; the grid cursor moves with left/right.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static GameCanvas canvas;
    static Role hero;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = TestDevice.newGame();
        hero = GameState.layers[0];
        // All price checks start from 1000: 900, 850, 770, 820, 860.
        hero.gold = 1000;
    }

    /** Walks up to the shopkeeper standing at x, 200, talks to him and waits for his shop. */
    static void shop(int x) throws Exception {
        // Puts the hero 40 below the shopkeeper; up is held 12 frames to walk to him.
        GameCanvas.setActorPos(1, x, 240, 1);
        // Press and release are sent apart, so the key is held between them.
        TestDevice.serially(() -> canvas.keyPressed(-1));
        TestDevice.frames(12);
        TestDevice.serially(() -> canvas.keyReleased(-1));
        TestDevice.frames(2);
        keys(-5);
        // State 2 is the shopkeeper's bubble, which fire passes; state 12 is the open shop.
        TestDevice.until(() -> {
            if (GameCanvas.state == 2) {
                keys(-5);
            }
            return Boolean.valueOf(GameCanvas.state == 12);
        });
    }

    @Test
    public void a_leaveClosesTheShop() throws Exception {
        shop(50);
        keys(-1, -5);
        TestDevice.play();
        assertEquals(1000, hero.gold);
    }

    @Test
    public void b_goodsAndMaterialsAreBoughtWithTheLeadersGold() throws Exception {
        shop(50);
        // Two goods 1 at 50 each.
        keys(-5, -5, -4, -4, -5);
        assertTrue(TestDevice.screenText().contains("购买成功！"));
        assertEquals(1000 - 2 * 50, hero.gold);
        assertEquals(1, hero.inventory.ids[0][0]);
        assertEquals(2, hero.inventory.counts[0][0]);
        // Material 1 at 50.
        keys(-5, -4, -4, -4, -4, -4, -4, -5, -4, -5);
        assertEquals(900 - 50, hero.gold);
        assertEquals(1, hero.inventory.ids[2][0]);
        keys(-5, -7);
        TestDevice.play();
    }

    @Test
    public void c_equipmentIsBoughtAtTheWeaponShop() throws Exception {
        shop(190);
        keys(-5, -4, -4, -4, -5, -4, -5);
        assertEquals(850 - 80, hero.gold);
        assertEquals(4, hero.inventory.ids[1][0]);
        keys(-5, -7);
        TestDevice.play();
    }

    @Test
    public void d_goodsAndEquipmentAreSoldAtHalfPrice() throws Exception {
        shop(190);
        keys(-2, -5, -5, -4, -4, -5);
        // Half price: two goods 1 bring back 50.
        assertEquals(770 + 2 * 50 / 2, hero.gold);
        assertEquals(0, hero.inventory.ids[0][0]);
        keys(-5, -4, -5);
        assertEquals(820 + 80 / 2, hero.gold);
        assertEquals(0, hero.inventory.ids[1][0]);
        // The material is not sold and stays in its slot.
        assertEquals(1, hero.inventory.ids[2][0]);
        keys(-7);
        TestDevice.play();
    }

    @Test
    public void e_theSellPageListsMoreThan24Kinds() throws Exception {
        // Equipment 1 to 25, one kind more than 24.
        for (int id = 1; id <= 25; id++) {
            hero.inventory.addItem(id);
        }
        shop(190);
        // The tab page opens on 卖, where the last visit left it.
        keys(-5);
        assertEquals(25, TestDevice.field(ShopMenu.class, "itemCount").get(GameState.shopMenu));
        keys(-7);
        TestDevice.play();
    }

}
