/*
 * Checks InfoEditor's modes on a real Display: each mode must make its input current. Cancel must
 * return to the game canvas without calling the listener, and OK must return to it after passing
 * the mode and the TextBox text to the listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.game.TestDevice;

/**
 * InfoEditor shown through Display (GameContext.directDisplay) over the game's canvas, from a new game on the map.
 */
public class InfoEditorTest {
    /**
     * -1 means the listener has not run; JUnit makes a new instance for each test, so it starts at
     * -1.
     */
    private byte reported = -1;
    private String text;

    private static Displayable current(Display display, Class<?> type) throws InterruptedException {
        // Polls up to 100 times at 10 ms, since a setCurrent may take effect later, and returns
        // whatever is current; a wrong type fails the assertion that follows.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return display.getCurrent();
    }

    private static Command command(InfoEditor editor, String name) throws Exception {
        // The commands are private fields, so they are read by reflection.
        Field f = InfoEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(editor);
    }

    @Test
    public void eachModeShowsItsInputOkReportsTheTextCancelDoesNot() throws Exception {
        Canvas canvas = TestDevice.newGame();
        Display display = Display.getDisplay(GameContext.midlet);
        GameContext.directDisplay = true;
        GameContext.canvas = canvas;
        final InfoEditor editor = new InfoEditor();
        editor.listener = new InputListener() {
            public void onInput(Object source, byte mode) {
                reported = mode;
                text = ((InfoEditor) source).getTextBox().getString();
            }
        };

        editor.setMode((byte) 4);
        Form form = (Form) current(display, Form.class);
        assertSame(editor.getTextField(), form.get(0));
        assertEquals(TextField.ANY, editor.getTextField().getConstraints());
        // Mode 10 switches the same text field to NUMERIC.
        editor.setMode((byte) 10);
        assertEquals(TextField.NUMERIC, editor.getTextField().getConstraints());
        editor.getTextField().setString("42");
        // Cancelling after typing 42 must leave reported at -1.
        editor.commandAction(command(editor, "cancelCommand"), form);
        assertSame(canvas, current(display, Canvas.class));
        assertEquals(-1, reported);

        // Mode 11 uses a TextBox instead of the Form, and the listener reads its text through
        // getTextBox.
        editor.setMode((byte) 11);
        assertSame(editor.getTextBox(), current(display, javax.microedition.lcdui.TextBox.class));
        editor.getTextBox().setString("你好");
        editor.commandAction(command(editor, "okCommand"), editor.getTextBox());
        assertSame(canvas, current(display, Canvas.class));
        assertEquals(11, reported);
        assertEquals("你好", text);
    }
}
