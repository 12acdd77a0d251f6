/*
 * Checks moving through a book: line and page keys across loaded chunks, the go-to entries, the
 * chapter list and library with their read-state icons, the held info screen, and the status-bar
 * progress. Positions are byte offsets into the joined chunk files from book(). Tests prove the
 * view by matching firstLine() against the decoded text at canvas.pos.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ReadingTest extends MidletHarness {
    /**
     * DOWN moves to the second line. Key 6 moves further, 4 undoes it, and 2 goes back to 0. Going
     * past 4200 loads a later chunk, so bufStart becomes nonzero. Paging back below 1900 and
     * forward again must land on the same offset, so page starts agree in both directions across
     * the chunk change.
     */
    @Test
    public void linesAndPagesMoveByKeysAcrossChunks() throws Exception {
        openBook(0);
        String text = new String(book(0), "ISO-8859-1");
        int second = canvas.bottomMarker, nextPage = canvas.topMarker;
        action(Canvas.DOWN);
        assertEquals(second, canvas.pos);
        assertTrue(text.startsWith(firstLine(), canvas.pos));
        key('6');
        assertTrue(canvas.pos > second);
        key('4');
        assertEquals(second, canvas.pos);
        key('2');
        assertEquals(0, canvas.pos);
        action(Canvas.RIGHT);
        assertEquals(nextPage, canvas.pos);
        while (canvas.pos < 4200) key('6');
        assertTrue(canvas.bufStart > 0);
        assertTrue(text.startsWith(firstLine(), canvas.pos));
        int far = canvas.pos;
        while (canvas.pos > 1900) action(Canvas.LEFT);
        assertTrue(text.startsWith(firstLine(), canvas.pos));
        while (canvas.pos < far) action(Canvas.RIGHT);
        assertEquals(far, canvas.pos);
        assertTrue(text.startsWith(firstLine(), canvas.pos));
    }

    /**
     * Entry 12 goes to the end and stores totalLen as 0.maxpos, leaving no next page. Entry 13
     * takes a percent: 50 gives totalLen / 2. Entry 14 takes a byte offset; Exit and an empty
     * entry both leave pos at 1234. Entry 11 returns to 0.
     */
    @Test
    public void goToStartEndPercentAndPosition() throws Exception {
        openBook(0);
        menu("12");
        assertEquals(canvas.totalLen, BookReaderMidlet.getInt("0.maxpos", 0));
        assertTrue(canvas.topMarker == -1 || canvas.topMarker == canvas.totalLen);
        assertTrue(canvas.pos > canvas.totalLen - 2000);

        menu("13");
        assertEquals(BookReaderMidlet.percentTitle, enter("50").getTitle());
        assertSame(canvas, shown());
        assertEquals(canvas.totalLen / 2, canvas.pos);

        menu("14");
        assertEquals(BookReaderMidlet.positionLabel, enter("1234").getTitle());
        assertEquals(1234, canvas.pos);
        menu("14");
        TextBox box = (TextBox) shown();
        box.setString("99");
        command(BookReaderMidlet.cmdExit, box);
        assertEquals(1234, canvas.pos);
        menu("14");
        enter("");
        assertEquals(1234, canvas.pos);

        menu("11");
        assertEquals(0, canvas.pos);
    }

    /**
     * Book 1 has no chapters, so entry 2 stays in the menu. In book 0 at byte 3000 with maxpos
     * reset, chapter 1 is selected and shown in progress, chapter 0 done and chapter 2 new. Back
     * keeps pos; choosing chapter 2 seeks to the offset of "Chapter Three".
     */
    @Test
    public void chaptersListMovesToTheChosenChapter() throws Exception {
        openBook(1);
        menu("2");
        assertSame(canvas, shown());
        assertEquals(MenuController.MENU, canvas.mode);

        openBook(0);
        BookReaderMidlet.putInt("0.maxpos", 0);
        ui(() -> canvas.seek(3000));
        menu("2");
        List chapters = BookReaderMidlet.menuList;
        assertSame(chapters, shown());
        assertEquals(BookReaderMidlet.chaptersTitle, chapters.getTitle());
        assertEquals("The Storm", chapters.getString(1));
        assertEquals(1, chapters.getSelectedIndex());
        assertSame(midlet.imageDone, chapters.getImage(0));
        assertSame(midlet.imageInProgress, chapters.getImage(1));
        assertSame(midlet.imageNew, chapters.getImage(2));
        command(BookReaderMidlet.cmdBack, chapters);
        assertSame(canvas, shown());
        assertEquals(3000, canvas.pos);

        menu("2");
        chapters.setSelectedIndex(2, true);
        command(List.SELECT_COMMAND, chapters);
        assertSame(canvas, shown());
        String text = new String(book(0), "ISO-8859-1");
        assertEquals(text.indexOf("Chapter Three"), canvas.pos);
        assertTrue(firstLine().startsWith("Chapter Three"));
    }

    /**
     * Book 2 read to its end shows done, book 0 at byte 100 in progress and book 1 new, with the
     * open book's row preselected. lasttext is null while the library shows; opening book 1 sets
     * it and bookName to "1.".
     */
    @Test
    public void libraryShowsTheOpenBookAndOpensAnother() throws Exception {
        openBook(2);
        menu("12");
        openBook(0);
        ui(() -> canvas.seek(100));
        menu("6");
        List library = BookReaderMidlet.menuList;
        assertSame(library, shown());
        assertEquals(BookReaderMidlet.libraryTitle, library.getTitle());
        assertEquals(0, library.getSelectedIndex());
        assertNull(BookReaderMidlet.getProp("lasttext"));
        assertSame(midlet.imageInProgress, library.getImage(0));
        assertSame(midlet.imageNew, library.getImage(1));
        assertSame(midlet.imageDone, library.getImage(2));

        library.setSelectedIndex(1, true);
        command(List.SELECT_COMMAND, library);
        assertSame(canvas, shown());
        assertEquals("1.", canvas.bookName);
        assertEquals("1.", BookReaderMidlet.getProp("lasttext"));
    }

    /**
     * Holding 5 after FIRE shows the info view, and releasing it returns to text. Byte 1000 of
     * 2334 is 42%, as 1000 × 100 / 2334 = 42.8 truncated. encodeText returns false after writing
     * windows-1251 bytes, and true after writing UTF-16LE, where "a" plus a CJK char fills 4
     * bytes.
     */
    @Test
    public void infoShowsPositionWhileTheKeyIsHeld() throws Exception {
        openBook(2);
        ui(() -> canvas.seek(1000));
        action(Canvas.FIRE);
        ui(() -> canvas.keyPressed('5'));
        assertEquals(MenuController.VIEW, canvas.mode);
        String info = new String(canvas.viewBuf, 0, 200, "ISO-8859-1");
        assertTrue(info, info.contains(BookReaderMidlet.positionInfoLabel + "1000/2334 (42%)\n"));
        assertTrue(info, info.contains(BookReaderMidlet.fileInfoLabel + "5000/12334\n"));
        ui(() -> canvas.keyReleased('5'));
        assertEquals(MenuController.TEXT, canvas.mode);

        byte[] b = new byte[8];
        assertFalse(MenuController.encodeText("Гл. 1", b, 0));
        assertEquals("Гл. 1", new String(b, 0, 5, "windows-1251"));
        assertTrue(MenuController.encodeText("a\u4e2d", b, 0));
        assertEquals("a\u4e2d", new String(b, 0, 4, "UTF-16LE"));
    }

    /**
     * At byte 3600, which the info bar shows as 50%, the bottom bar's read part is (w - 1) × 3600
     * / totalLen pixels: 119 for w 240. Entry 451 moves the bar to the right column, filled
     * downward. With infobar "%% t", 453 shows the percent and time text, and the pixels near it
     * are checked.
     */
    @Test
    public void statusBarShowsTheReadPart() throws Exception {
        openBook(0);
        ui(() -> canvas.seek(3600));
        int w = canvas.getWidth(), h = canvas.getHeight();

        menu("452");
        assertEquals(1, BookReaderMidlet.getInt("sbpos", 0));
        int[] px = paint();
        int len = (w - 1) * 3600 / canvas.totalLen;
        // MicroEmulator draws the dotted rest of the line solid, so only the read part is checked
        for (int x = 0; x < len; x++) assertTrue(dark(px[(h - 1) * w + x]));

        menu("451");
        px = paint();
        for (int y = 0; y < (h - 1) * 3600 / canvas.totalLen; y++) assertTrue(dark(px[y * w + w - 1]));

        BookReaderMidlet.putProp("infobar", "%% t");
        menu("453");
        java.lang.reflect.Method text = MenuController.class.getDeclaredMethod("infoBarText");
        text.setAccessible(true);
        String bar = (String) text.invoke(canvas);
        assertEquals("50% " + MenuController.timeString(), bar);
        px = paint();
        int barX = canvas.layout.font.stringWidth(bar);
        assertTrue(dark(px[(h - 2) * w + barX + 2]));
        assertFalse(dark(px[(h - 3) * w + w - 4]));
    }
}
