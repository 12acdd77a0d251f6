/*
 * Checks what goes into the strprops record store and is read back on start. Exit saves the
 * position, last book and settings. A restart, or a pause and resume, reopens the book at the
 * saved offset. Quit from the library drops lasttext, and norms blocks saving entirely.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoreTest extends MidletHarness {
    /**
     * All string properties are one UTF string in record 1, as key=value lines between newlines,
     * which the contains checks rely on.
     */
    static String stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("strprops", false);
        String s = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
        rs.closeRecordStore();
        return s;
    }

    @Test
    public void exitStoresEverythingAndTheNextStartReopensTheBook() throws Exception {
        openBook(0);
        menu("14");
        enter("1500");
        BookReaderMidlet.putProp("wrap", "3");
        menu("9");
        String stored = stored();
        assertTrue(stored.contains("\n0.pos=1500\n"));
        assertTrue(stored.contains("\nlasttext=0.\n"));
        assertTrue(stored.contains("\nwrap=3\n"));

        startAgain();
        assertSame(canvas, shown());
        assertEquals("0.", canvas.bookName);
        assertEquals(1500, canvas.pos);

        ui(() -> {
            midlet.pauseApp();
            try {
                midlet.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        canvas = midlet.controller;
        assertEquals("0.", canvas.bookName);
        assertEquals(1500, canvas.pos);

        // With book 1's label removed, Quit from the library saves without lasttext, and the next
        // start still shows book 0.
        menu("6");
        String label = BookReaderMidlet.getProp("1.label");
        BookReaderMidlet.putProp("1.label", null);
        command(BookReaderMidlet.cmdQuit, BookReaderMidlet.menuList);
        assertFalse(stored().contains("lasttext"));
        startAgain();
        assertEquals("0.", canvas.bookName);
        assertSame(canvas, shown());
        BookReaderMidlet.putProp("1.label", label);
    }

    @Test
    public void normsStoresNothing() throws Exception {
        openBook(2);
        // Saving first makes before the current record; with norms set, a new position and an exit
        // must leave it unchanged.
        BookReaderMidlet.persist(false);
        String before = stored();
        BookReaderMidlet.putProp("norms", "1");
        menu("14");
        enter("1000");
        menu("9");
        assertEquals(before, stored());
        BookReaderMidlet.putProp("norms", null);
        startAgain();
    }
}
