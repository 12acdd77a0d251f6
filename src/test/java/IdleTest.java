/*
 * Drives the idle-timer entries on an open book: the time box starts at 30 and is set to 0, the
 * entry that clears idle_action leaves the key lock off, the next turns it on, and the last stores
 * exit and ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdleTest extends MidletHarness {
    @BeforeClass
    public static void openFirstBook() throws Exception {
        openBook(0);
    }

    @Test
    public void idleActionLocksThenExits() throws Exception {
        menu("811");
        TextBox box = (TextBox) shown();
        assertEquals(BookReaderMidlet.idleTimeTitle, box.getTitle());
        assertEquals("30", box.getString());
        enter("0");
        assertSame(canvas, shown());
        assertEquals("0", BookReaderMidlet.getProp("idle_time"));

        menu("814");
        assertNull(BookReaderMidlet.getProp("idle_action"));
        // Reset so a lock left by an earlier step cannot pass the check below.
        MenuController.keylockMode = 0;
        Thread.sleep(700);
        assertEquals(0, MenuController.keylockMode);

        menu("813");
        // Polls at most 100 × 20 ms, about two seconds, for the idle lock.
        for (int i = 0; i < 100 && MenuController.keylockMode == 0; i++) Thread.sleep(20);
        assertEquals(1, MenuController.keylockMode);

        menu("812");
        assertEquals("exit", BookReaderMidlet.getProp("idle_action"));
        for (int i = 0; i < 100 && running(); i++) Thread.sleep(20);
        assertFalse(running());
    }
}
