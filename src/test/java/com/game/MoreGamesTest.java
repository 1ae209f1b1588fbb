/*
 * Opens the title's more games entry and checks that the MIDlet asks the host to open the
 * platform's address, caught through MicroEmulator's message listeners, and then quits.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Title entry 2, more games: it asks the host for the platform's address, then the MIDlet quits. */
public class MoreGamesTest {
    /**
     * Static, so the anonymous listener can store the message text.
     */
    static String request;

    @Test
    public void moreGamesRequestsTheServerUrlThenQuits() throws Exception {
        TestDevice.startGame();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                request = text;
            }
        });
        // Fire passes the logo to the title menu.
        TestDevice.keys(-5);
        TitleMenuTest.open(2);
        // Polls up to 100 times 20 ms, two seconds, for the request.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(request.endsWith(GameState.serverUrl));
        // After quitting, the MIDlet's gameCanvas field reads null.
        assertEquals(null, TitleMenuTest.canvasOf(GameCanvas.midlet));
    }
}
