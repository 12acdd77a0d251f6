/*
 * Drives the in-canvas menu and the screens it opens: key navigation, auto-scroll, the lock and
 * password boxes, the key-lock mode and the key-code view. All tests share one book opened before
 * the class and reach entries by digit paths through menu(). Private menu state is read by
 * reflection through field. Tests that set height, pwd or other properties put them back to null
 * afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends MidletHarness {
    @BeforeClass
    public static void openFirstBook() throws Exception {
        openBook(0);
    }

    /**
     * Reads a private int field of MenuController, such as menuId or menuIndex, from the shared
     * canvas.
     */
    static int field(String name) throws Exception {
        java.lang.reflect.Field f = MenuController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /**
     * The first 100 bytes of the view buffer as Latin-1, enough for the prefix checks below.
     */
    static String view() throws Exception {
        return new String(canvas.viewBuf, 0, 100, "ISO-8859-1");
    }

    /**
     * Soft key -6 opens the root menu. UP from index 0 wraps to 8, the last of nine entries, and
     * DOWN wraps back. RIGHT at index 3 enters menuId 2, and digit 2 enters menuId 8. Each LEFT
     * returns to the parent with its index restored, and LEFT on the root goes back to TEXT.
     */
    @Test
    public void menuKeysMoveChooseAndLeave() throws Exception {
        key(-6);
        assertEquals(MenuController.MENU, canvas.mode);
        assertEquals(0, field("menuId"));
        assertEquals(0, field("menuIndex"));
        action(Canvas.UP);
        assertEquals(8, field("menuIndex"));
        action(Canvas.DOWN);
        assertEquals(0, field("menuIndex"));
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        assertEquals(2, field("menuId"));
        key('2');
        assertEquals(8, field("menuId"));
        action(Canvas.LEFT);
        assertEquals(2, field("menuId"));
        assertEquals(1, field("menuIndex"));
        action(Canvas.LEFT);
        assertEquals(0, field("menuId"));
        assertEquals(3, field("menuIndex"));
        action(Canvas.LEFT);
        assertEquals(MenuController.TEXT, canvas.mode);

        key('5');
        assertEquals(MenuController.MENU, canvas.mode);
        key(-7);
        assertEquals(MenuController.TEXT, canvas.mode);

        BookReaderMidlet.putInt("height", 60);
        action(Canvas.FIRE);
        action(Canvas.UP);
        paint();
        // With a 60-pixel height only 60 / line height rows fit, so selecting entry 8 must scroll
        // menuTop to 9 - lines to keep it in the last row.
        int lines = 60 / canvas.layout.totalHeight;
        assertEquals(9 - lines, field("menuTop"));
        action(Canvas.LEFT);
        assertEquals(MenuController.TEXT, canvas.mode);
        BookReaderMidlet.putProp("height", null);
    }

    /** pos, the next line and the next page, as last painted. */
    static int[] markers() throws Exception {
        int[][] at = new int[1][];
        ui(() -> at[0] = new int[] {canvas.pos, canvas.bottomMarker, canvas.topMarker});
        return at[0];
    }

    /** Waits until auto-scroll moves the text from pos. */
    static int moved(int pos) throws Exception {
        // Waits up to 300 × 20 ms = 6 s, longer than the 5500 ms delay set in the test.
        for (int i = 0; i < 300 && canvas.pos == pos; i++) Thread.sleep(20);
        return canvas.pos;
    }

    /**
     * Entry 32 sets the delay to 5500, stores it as as_int and shows it as the hint. In line mode
     * (as_type 0) one step moves pos to the next line's start. In the text view key 3 adds
     * as_step: 1000 + 4500 = 5500. In page mode (as_type 1) a step moves pos to the next page's
     * start.
     */
    @Test
    public void autoScrollMovesByLineOrPage() throws Exception {
        BookReaderMidlet.putInt("as_step", 4500);
        ui(() -> canvas.seek(0));
        menu("32");
        assertEquals(5500, canvas.autoDelay);
        assertEquals("5500", BookReaderMidlet.getProp("as_int"));
        assertEquals("5500", canvas.hintText);
        assertTrue(canvas.autoScroll);
        action(Canvas.FIRE);
        assertFalse(canvas.autoScroll);
        key(-7);
        menu("31");
        assertTrue(canvas.autoScroll);

        menu("34");
        assertTrue(canvas.autoScroll);
        assertEquals("0", BookReaderMidlet.getProp("as_type"));
        int[] at = markers();
        assertEquals(at[1], moved(at[0]));

        menu("35");
        key('9');
        assertEquals(MenuController.TEXT, canvas.mode);
        assertEquals(1000, canvas.autoDelay);
        key('3');
        assertEquals(5500, canvas.autoDelay);
        key('9');
        assertTrue(canvas.autoScroll);
        assertEquals("1", BookReaderMidlet.getProp("as_type"));
        at = markers();
        assertEquals(at[2], moved(at[0]));
        action(Canvas.FIRE);
        key(-7);
        assertFalse(canvas.autoScroll);
    }

    /**
     * Entry 7 keeps the lock box up until 123 is typed. With pwd stored, it then asks for the
     * password in an ANY and PASSWORD box before showing the canvas.
     */
    @Test
    public void lockNowAsksFor123() throws Exception {
        menu("7");
        TextBox box = enter("12");
        assertEquals(BookReaderMidlet.lockTitle, box.getTitle());
        assertSame(box, shown());
        enter("123");
        assertSame(canvas, shown());

        BookReaderMidlet.putProp("pwd", "secret");
        menu("7");
        enter("123");
        box = (TextBox) shown();
        assertEquals(BookReaderMidlet.passwordTitle, box.getTitle());
        assertEquals(TextField.ANY | TextField.PASSWORD, box.getConstraints());
        enter("secret");
        assertSame(canvas, shown());
        BookReaderMidlet.putProp("pwd", null);
    }

    /**
     * Entry 821 steps keylock 1, 2, 0 with the on, auto and off hints. One more step stores 1, and
     * reopening the book reads that back into keylockMode.
     */
    @Test
    public void keylockModeStepsAndIsReadBackOnOpen() throws Exception {
        String[] hints = {BookReaderMidlet.keylockOnHint, BookReaderMidlet.keylockAutoHint, BookReaderMidlet.keylockOffHint};
        for (int i = 0; i < 3; i++) {
            menu("821");
            assertEquals(hints[i], canvas.hintText);
            assertEquals((i + 1) % 3, BookReaderMidlet.getInt("keylock", -1));
        }
        menu("821");
        MenuController.keylockMode = 0;
        openBook(0);
        assertEquals(1, MenuController.keylockMode);
    }

    /**
     * Entry 9 exits. On restart the stored password is asked in a NUMERIC and PASSWORD box. One
     * wrong try shows the retry title with an emptied box, and a second ends the MIDlet. The next
     * start accepts 4321.
     */
    @Test
    public void passwordAtStart() throws Exception {
        BookReaderMidlet.putProp("pwd", "4321");
        menu("9");
        startAgain();
        TextBox box = (TextBox) shown();
        assertEquals(BookReaderMidlet.passwordTitle, box.getTitle());
        assertEquals(TextField.NUMERIC | TextField.PASSWORD, box.getConstraints());
        enter("1");
        assertEquals(BookReaderMidlet.passwordRetryTitle, box.getTitle());
        assertEquals("", box.getString());
        enter("2");
        assertFalse(running());

        startAgain();
        enter("4321");
        assertSame(canvas, shown());
        BookReaderMidlet.putProp("pwd", null);
    }

    /**
     * Entry 83 opens the key-code view. Key '7' shows code 55, its char value, and '#' leaves.
     */
    @Test
    public void keyCodeScreenShowsEachKey() throws Exception {
        menu("83");
        assertEquals(MenuController.VIEW, canvas.mode);
        assertTrue(view().startsWith(BookReaderMidlet.keyCodesText + "\n" + BookReaderMidlet.keyCodesExitText));
        key('7');
        assertTrue(view().startsWith(BookReaderMidlet.keyCodeLabel + "55\n" + BookReaderMidlet.keyCodesExitText));
        key('#');
        assertEquals(MenuController.TEXT, canvas.mode);
    }
}
