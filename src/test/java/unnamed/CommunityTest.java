/*
 * Drives the community kit from the game's title menu with real keys. It reads the title menu's
 * private state and selected fields through reflection and the kit's screens through
 * GameContext.layers: layer 0 is the screen and layer 1 an overlay such as the grid, a dialog or a
 * load in progress. @Before clears read records and message paging, and @After backs out to the
 * title, so each test starts at the title menu. Deletions on the platform persist, so tests x and
 * xa run late and y finds what they removed.
 */
package unnamed;

import static com.game.TestDevice.keys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.game.GameCanvas;
import com.game.GameState;
import com.game.TestDevice;

/**
 * The community screens as a player reaches them in the game: title entry 3 (the menu grid over the
 * kit's first screen), title entry 4 (消息), and the window the system menu's 主菜单 opens. Keys are the
 * game canvas's (-1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys). The tests share one
 * game and run in name order: deleting comes last, as the platform keeps deletions until the next
 * registration (a new game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    /**
     * The title menu object from GameCanvas, whose state and selected fields are read by
     * reflection.
     */
    private static Object title;
    private static Field titleState;
    private static Field titleEntry;

    @BeforeClass
    public static void theTitle() throws Exception {
        GameCanvas canvas = TestDevice.startGame();
        title = TestDevice.field(GameCanvas.class, "titleMenu").get(canvas);
        titleState = TestDevice.field(title.getClass(), "state");
        titleEntry = TestDevice.field(title.getClass(), "selected");
        keys(-5);
    }

    @Before
    public void clearReadMessagesAndPage() throws Exception {
        Hashtable read = Utils.loadReadMessages();
        for (Enumeration e = read.elements(); e.hasMoreElements();) {
            Utils.deleteReadRecord(((Integer) e.nextElement()).intValue());
        }
        MessageScreen.latestMessages = null;
        TestDevice.field(MessageScreen.class, "pageIndex").setInt(null, 1);
    }

    /** Leaves the kit with the right soft key until the title menu is back. */
    @After
    public void backToTheTitle() throws Exception {
        // Presses the right soft key at most four times, stopping as soon as GameManager reports
        // the kit finished.
        for (int i = 0; i < 4 && !GameManager.getInstance().isFinished(); i++) {
            keys(-7);
        }
        awaitTitle();
    }

    /** Waits until the title menu is back (its paint sees the kit finished). */
    private static void awaitTitle() throws Exception {
        TestDevice.until(() -> Boolean.valueOf(titleState.getInt(title) == 1));
    }

    /** Moves the title's selection to the entry with left/right and confirms it. */
    private static void open(int entry) throws Exception {
        // Right (-4) raises selected and left (-3) lowers it, one entry per press.
        while (titleEntry.getByte(title) != entry) {
            keys(titleEntry.getByte(title) < entry ? -4 : -3);
        }
        keys(-5);
    }

    private static void press(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            keys(code);
        }
    }

    private static void awaitLoaded() throws Exception {
        // The tests treat layer 1 becoming empty again as the end of a load.
        TestDevice.until(() -> Boolean.valueOf(GameContext.layers[1] == null));
    }

    private static MessageScreen messages() {
        return (MessageScreen) GameContext.layers[0];
    }

    private static String firstText(Object screen) {
        // The first element of the screen's first ContentPanel, the line shown at its top.
        ContentPanel p = (ContentPanel) ((BaseScreen) screen).items.elementAt(0);
        return ((Item) p.elements.elementAt(0)).text;
    }

    @Test
    public void a_theGridAndTheMessagesGoBackToTheTitle() throws Exception {
        // Entry 3 shows the grid (MainMenu) over GameScreen; the left soft key closes only the
        // grid, and the title sits in state 8 under the kit.
        open(3);
        assertTrue(GameContext.layers[0] instanceof GameScreen);
        assertTrue(GameContext.layers[1] instanceof MainMenu);
        keys(-6);
        assertNull(GameContext.layers[1]);
        assertEquals(8, titleState.getInt(title));
        keys(-7);
        awaitTitle();

        open(4);
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
        keys(-7);
        // Backing out of messages lands on GameScreen first, so it takes a second right soft key
        // press to reach the title.
        assertTrue(GameContext.layers[0] instanceof GameScreen);
        keys(-7);
        awaitTitle();
    }

    @Test
    public void b_menuGridMovesWithinItsLimitsAndOpensAnEnabledEntry() throws Exception {
        open(3);
        ItemList grid = (ItemList) ((MainMenu) GameContext.layers[1]).items.elementAt(0);
        // The grid has three columns: left stops at 3 in column 0, down from 3 gives 6, and up
        // from 7 gives 4. With eight entries, down from 5 lands on the last entry, 7, and right
        // stops at 7 and at 2, the end of a row.
        int[] moves = { -3, -3, -2, -2, -4, -4, -1, -1, -1, -4, -4, -2, -2 };
        int[] expected = { 3, 3, 6, 6, 7, 7, 4, 1, 1, 2, 2, 5, 7 };
        for (int i = 0; i < moves.length; i++) {
            keys(moves[i]);
            assertEquals("move " + i, expected[i], grid.selectedIndex);
        }
        // Fire on entry 7 keeps the grid up; entry 5, reached with up and right, replaces it with
        // the message screen.
        keys(-5);
        assertTrue(GameContext.layers[1] instanceof MainMenu);
        keys(-1, -4);
        assertEquals(5, grid.selectedIndex);
        keys(-5);
        assertNull(GameContext.layers[1]);
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
    }

    @Test
    public void c_messagesSwitchTabs() throws Exception {
        open(4);
        // Right switches to the system tab, which loads; left returns to the private tab.
        keys(-4);
        awaitLoaded();
        assertTrue(messages().items.contains(messages().systemPanel));
        assertFalse(messages().items.contains(messages().myPanel));
        keys(-3);
        assertTrue(messages().items.contains(messages().myPanel));
        assertFalse(messages().items.contains(messages().systemPanel));
    }

    @Test
    public void d_pagesPrivateMessages() throws Exception {
        open(4);
        // The 12 private messages in pages of 10 make (12 + 9) / 10 = 2 pages, so page 2 holds
        // only p11 and p12.
        assertEquals(10, MessageScreen.messages.size());
        // Eleven downs, then right and fire, load page 2; two downs and fire there load page 1
        // again.
        press(-2, 11);
        keys(-4, -5);
        awaitLoaded();
        assertEquals(2, MessageScreen.messages.size());
        assertEquals("p11", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
        press(-2, 2);
        keys(-5);
        awaitLoaded();
        assertEquals("p1", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
    }

    @Test
    public void e_viewingAMessageMarksItReadAlsoWhenOpenedAgain() throws Exception {
        open(4);
        // Status 0 is unread and 1 is read.
        assertEquals(0, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
        keys(-2, -5);
        assertTrue(GameContext.layers[0] instanceof PendingMessage);
        assertEquals("p1", PendingMessage.message.id);
        keys(-7);
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
        assertEquals(1, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
        // Leaving to the title and opening again shows that the read state is kept in the read
        // records, not only in the list in memory.
        backToTheTitle();

        open(4);
        assertEquals(1, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
    }

    @Test
    public void f_systemMessagesLatestThenAllWithPaging() throws Exception {
        open(4);
        keys(-4);
        awaitLoaded();
        assertEquals(3, MessageScreen.latestMessages.size());
        // Three system messages are marked latest; four downs and fire open the full list, 10 to a
        // page.
        press(-2, 4);
        keys(-5);
        awaitLoaded();
        assertEquals(10, MessageScreen.allMessages.size());
        // Page 2 starts with s11 and holds 3, so there are 13 system messages.
        press(-2, 10);
        keys(-4, -5);
        awaitLoaded();
        assertEquals(3, MessageScreen.allMessages.size());
        assertEquals("s11", ((MessageRecord) MessageScreen.allMessages.elementAt(0)).id);
    }

    /** p1 is read (viewed once), then a system message is viewed, then p1 again. */
    @Test
    public void g_aReadMessageOpenedAfterASystemOneShowsItsDate() throws Exception {
        open(4);
        keys(-2, -5, -7);
        keys(-4);
        awaitLoaded();
        keys(-2, -5);
        assertEquals("s11", PendingMessage.message.id);
        keys(-7);
        keys(-2, -5);
        assertEquals("p1", PendingMessage.message.id);
        assertEquals(Utils.formatDate(PendingMessage.message.time), firstText(GameContext.layers[0]));
    }

    @Test
    public void x_deletesAMessageAfterConfirming() throws Exception {
        open(4);
        // Down selects p1, and right then fire ask to delete it; confirming leaves p2 first in the
        // list.
        keys(-2, -4, -5);
        assertTrue(GameContext.layers[1] instanceof DeleteDialog);
        keys(-5);
        assertNull(GameContext.layers[1]);
        assertEquals("p2", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
        // The panel holds the 9 entries left of the loaded page plus one more element, and the
        // platform's total falls from 12 to 11.
        assertEquals(9 + 1, messages().myPanel.elements.size());
        GameContext.fetchMessages(1, 10);
        assertEquals(11, GameContext.lastTotal);
    }

    @Test
    public void xa_deletesAReadMessageAfterConfirming() throws Exception {
        open(4);
        // Viewing p2 first makes it read, so this deletes a read message; the total falls to 10.
        keys(-2, -5, -7);
        assertEquals(1, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
        keys(-2, -4, -5);
        assertTrue(GameContext.layers[1] instanceof DeleteDialog);
        keys(-5);
        assertEquals("p3", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
        GameContext.fetchMessages(1, 10);
        assertEquals(10, GameContext.lastTotal);
    }

    @Test
    public void y_anEmptyListShowsItsHint() throws Exception {
        // After x and xa, p1 and p2 are already gone; deleting p3 to p12 empties the list.
        for (int i = 2; i <= 12; i++) {
            GameContext.deleteMessage("p" + i);
        }
        open(4);
        // An empty list shows a single element of kind 2 in place of messages.
        assertEquals(1, messages().myPanel.elements.size());
        assertEquals(2, ((Item) messages().myPanel.elements.elementAt(0)).kind);
    }

    /** A new game, then the system menu's 主菜单 opens the window of state 20 with the page of the hero's level. */
    @Test
    public void z_theWindowOpensWithThePageOfTheLevelAndClosesOnFire() throws Exception {
        open(0);
        TestDevice.play();
        GameState.layers[0].level = 7;
        // The right soft key opens the system menu, four downs reach its 主菜单 entry, and fire opens
        // the window.
        keys(-7, -2, -2, -2, -2, -5);
        assertTrue(GameContext.layers[1] instanceof WindowFrame);
        assertEquals("冒险进阶", firstText(GameContext.layers[1]));
        // Fire closes the window and finishes the kit; two right soft key presses then bring the
        // game back to map state 1.
        keys(-5);
        assertTrue(GameManager.getInstance().isFinished());
        keys(-7, -7);
        assertEquals(1, GameCanvas.state);
    }
}
