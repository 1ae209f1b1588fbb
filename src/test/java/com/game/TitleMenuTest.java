package com.game;

import static org.junit.Assert.assertEquals;
import static com.game.TestDevice.keys;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu (MenuScreen) with no save: entries 0 new game, 1 continue, 2 more games, 5 sound,
 * 6 about, 7 help, 8 exit; left/right choose, fire confirms, the right soft key goes back. The tests
 * share one game and run in name order; the last ends the MIDlet (more games, which ends it too, is
 * {@link MoreGamesTest}).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static MenuScreen title;

    @BeforeClass
    public static void title() throws Exception {
        GameCanvas canvas = TestDevice.startGame();
        Field menu = TestDevice.field(GameCanvas.class, "titleMenu");
        title = (MenuScreen) menu.get(canvas);
        // Leaves the logo for the menu, state 1.
        keys(-5);
    }

    /** Moves the selection from entry 0 to the entry and confirms it. */
    static void open(int entry) throws Exception {
        // Assumes the selection is on entry 0; each test leaves it where the next one expects it.
        for (int i = 0; i < entry; i++) {
            keys(-4);
        }
        keys(-5);
    }

    static void back() throws Exception {
        keys(-7);
        assertEquals(1, title.state);
    }

    @Test
    public void a_leftFromTheFirstEntryWrapsToExit() throws Exception {
        keys(-3, -5);
        // State 6 asks whether to exit.
        assertEquals(6, title.state);
        back();
        // Right wraps from exit back to entry 0.
        keys(-4);
    }

    @Test
    public void b_continueDoesNothingWithoutASave() throws Exception {
        open(1);
        TestDevice.frames(3);
        // Still on the title, with the menu unchanged.
        assertEquals(4, GameCanvas.screen);
        assertEquals(1, title.state);
        keys(-3);
    }

    @Test
    public void c_soundTurnsOffAndOn() throws Exception {
        open(5);
        assertEquals(4, title.state);
        keys(-5);
        assertEquals(0, MusicPlayer.musicOn);
        keys(-5);
        assertEquals(1, MusicPlayer.musicOn);
        back();
    }

    @Test
    public void d_aboutShowsItsPage() throws Exception {
        keys(-4, -5);
        assertEquals(3, title.state);
        back();
    }

    @Test
    public void e_helpTurnsItsTwoPages() throws Exception {
        keys(-4, -5);
        assertEquals(2, title.state);
        Field scroll = TestDevice.field(MenuScreen.class, "scroll");
        keys(-2, -2);
        // Help has two pages, so the second down leaves scroll at 1.
        assertEquals(1, scroll.get(title));
        keys(-1);
        assertEquals(0, scroll.get(title));
        back();
        // Right twice from help: exit, then entry 0, from which z_ wraps left to exit.
        keys(-4, -4);
    }

    @Test
    public void z_exitAsksThenQuits() throws Exception {
        keys(-3, -5);
        assertEquals(6, title.state);
        keys(-5);
        assertEquals(7, title.state);
        keys(-7);
        // The canvas field is null once the MIDlet has quit.
        assertEquals(null, canvasOf(GameCanvas.midlet));
    }

    static Object canvasOf(GameMIDlet midlet) throws Exception {
        Field canvas = TestDevice.field(GameMIDlet.class, "gameCanvas");
        return canvas.get(midlet);
    }
}
