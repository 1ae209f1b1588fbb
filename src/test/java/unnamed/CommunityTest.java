package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

import com.game.TestDevice;

/**
 * The community screens as the game joins them: GameManager set up as GameState.init does, keys in
 * as the canvas's key codes, screens and platform data out.
 */
public class CommunityTest {
    static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static Host host;
    private static Canvas canvas;
    private GameManager manager;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        if (host == null) {
            host = new Host();
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
            Display.getDisplay(host).setCurrent(canvas);
            for (int i = 0; i < 100 && Display.getDisplay(host).getCurrent() != canvas; i++) {
                Thread.sleep(10);
            }
        }
        manager = GameManager.getInstance();
        GameContext.register(10520, "APP_ID_PLACEHOLDER", "secret");
        manager.configure(new int[] { 0, 6, 12, 18, 24 }, new String[] { "2176", "2177", "2178", "2179", "2180" });
        GameManager.leftSoftKey = -6;
        GameManager.rightSoftKey = -7;
        manager.font = Font.getDefaultFont();
        manager.fontHeight = manager.font.getHeight();
        manager.screenWidth = 240;
        manager.screenHeight = 320;
        manager.bind(host);
        Hashtable read = Utils.loadReadMessages();
        for (Enumeration e = read.elements(); e.hasMoreElements();) {
            Utils.deleteReadRecord(((Integer) e.nextElement()).intValue());
        }
        MessageScreen.latestMessages = null;
        Field page = MessageScreen.class.getDeclaredField("pageIndex");
        page.setAccessible(true);
        page.setInt(null, 1);
    }

    private void key(int gameAction) {
        manager.handleKey(canvas.getKeyCode(gameAction));
        manager.paint(Image.createImage(240, 320).getGraphics());
    }

    private void keys(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(gameAction);
        }
    }

    private void awaitLoaded() throws InterruptedException {
        for (int i = 0; i < 100 && GameContext.layers[1] != null; i++) {
            Thread.sleep(20);
        }
        assertNull(GameContext.layers[1]);
    }

    private MessageScreen messages() {
        return (MessageScreen) GameContext.layers[0];
    }

    private String firstText(Object screen) {
        ContentPanel p = (ContentPanel) ((BaseScreen) screen).items.elementAt(0);
        return ((Item) p.elements.elementAt(0)).text;
    }

    @Test
    public void opensFromTitleAndSystemMenuAndGoesBackToTheGame() {
        manager.openFirstPage();
        assertTrue(GameContext.layers[0] instanceof GameScreen);
        assertTrue(GameContext.layers[1] instanceof MainMenu);
        manager.handleKey(-6);
        assertNull(GameContext.layers[1]);
        assertFalse(manager.isFinished());
        manager.handleKey(-7);
        assertTrue(manager.isFinished());

        manager.openSecondPage();
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
        manager.handleKey(-7);
        assertTrue(GameContext.layers[0] instanceof GameScreen);
        manager.handleKey(-7);
        assertTrue(manager.isFinished());

        manager.start(3);
        assertFalse(manager.isFinished());
        key(Canvas.FIRE);
        assertTrue(manager.isFinished());
    }

    @Test
    public void menuGridMovesWithinItsLimitsAndOpensAnEnabledEntry() {
        manager.openFirstPage();
        ItemList grid = (ItemList) ((MainMenu) GameContext.layers[1]).items.elementAt(0);
        int[] moves = { Canvas.LEFT, Canvas.LEFT, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP, Canvas.UP,
                Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN };
        int[] expected = { 3, 3, 6, 6, 7, 7, 4, 1, 1, 2, 2, 5, 7 };
        for (int i = 0; i < moves.length; i++) {
            key(moves[i]);
            assertEquals("move " + i, expected[i], grid.selectedIndex);
        }
        key(Canvas.FIRE);
        assertTrue(GameContext.layers[1] instanceof MainMenu);
        key(Canvas.UP);
        key(Canvas.RIGHT);
        assertEquals(5, grid.selectedIndex);
        key(Canvas.FIRE);
        assertNull(GameContext.layers[1]);
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
    }

    @Test
    public void messagesSwitchTabs() throws Exception {
        manager.openSecondPage();
        key(Canvas.RIGHT);
        awaitLoaded();
        assertTrue(messages().items.contains(messages().systemPanel));
        assertFalse(messages().items.contains(messages().myPanel));
        key(Canvas.LEFT);
        assertTrue(messages().items.contains(messages().myPanel));
        assertFalse(messages().items.contains(messages().systemPanel));
    }

    @Test
    public void pagesPrivateMessages() throws Exception {
        manager.openSecondPage();
        assertEquals(10, MessageScreen.messages.size());
        keys(Canvas.DOWN, 11);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        awaitLoaded();
        assertEquals(2, MessageScreen.messages.size());
        assertEquals("p11", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
        keys(Canvas.DOWN, 2);
        key(Canvas.FIRE);
        awaitLoaded();
        assertEquals("p1", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
    }

    @Test
    public void viewingAMessageMarksItReadAlsoAfterARestart() {
        manager.openSecondPage();
        assertEquals(0, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertTrue(GameContext.layers[0] instanceof PendingMessage);
        assertEquals("p1", PendingMessage.message.id);
        manager.handleKey(-7);
        assertTrue(GameContext.layers[0] instanceof MessageScreen);
        assertEquals(1, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);

        GameContext.register(10520, "APP_ID_PLACEHOLDER", "secret");
        manager.openSecondPage();
        assertEquals(1, ((MessageRecord) MessageScreen.messages.elementAt(0)).status);
    }

    @Test
    public void deletesAMessageAfterConfirming() {
        manager.openSecondPage();
        key(Canvas.DOWN);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        assertTrue(GameContext.layers[1] instanceof DeleteDialog);
        key(Canvas.FIRE);
        assertNull(GameContext.layers[1]);
        assertEquals("p2", ((MessageRecord) MessageScreen.messages.elementAt(0)).id);
        assertEquals(9 + 1, messages().myPanel.elements.size());
        GameContext.fetchMessages(1, 10);
        assertEquals(11, GameContext.lastTotal);
    }

    @Test
    public void systemMessagesLatestThenAllWithPaging() throws Exception {
        manager.openSecondPage();
        key(Canvas.RIGHT);
        awaitLoaded();
        assertEquals(3, MessageScreen.latestMessages.size());
        keys(Canvas.DOWN, 4);
        key(Canvas.FIRE);
        awaitLoaded();
        assertEquals(10, MessageScreen.allMessages.size());
        keys(Canvas.DOWN, 10);
        key(Canvas.RIGHT);
        key(Canvas.FIRE);
        awaitLoaded();
        assertEquals(3, MessageScreen.allMessages.size());
        assertEquals("s11", ((MessageRecord) MessageScreen.allMessages.elementAt(0)).id);
    }

    @Test
    public void anEmptyListShowsItsHint() {
        for (int i = 1; i <= 12; i++) {
            GameContext.deleteMessage("p" + i);
        }
        manager.openSecondPage();
        assertEquals(1, messages().myPanel.elements.size());
        assertEquals(2, ((Item) messages().myPanel.elements.elementAt(0)).kind);
    }

    @Test
    public void theWindowOfState20OpensWithThePageOfTheLevelAndCloses() {
        manager.start(7);
        assertTrue(GameContext.layers[1] instanceof WindowFrame);
        assertEquals("冒险进阶", firstText(GameContext.layers[1]));
        manager.handleKey(-7);
        assertTrue(manager.isFinished());
    }
}
