/*
 * Checks how TextRenderer breaks, hyphenates and justifies lines, and how the font, wrap,
 * line-end, page-bottom, status-bar and margin settings reach the canvas. Some tests build a
 * standalone renderer through lines, fed bytes in a chosen charset. Others drive the shared canvas
 * by menu digit paths and then read its layout state, stored properties or painted pixels.
 * lineStarts and firstLine save and restore the layout's dataPos, so probing lines ahead leaves
 * the page the canvas paints unchanged. Tests put properties they set back to null, so later tests
 * in the same JVM start from defaults.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LayoutTest extends MidletHarness {
    /** Lays out text with the system font as a book's page does; a justified line ends with "|" and its lineIndex[0]. */
    static String[] lines(int wrap, boolean hyphen, boolean compress, String text, String charset, int width) throws Exception {
        TextRenderer t = new TextRenderer();
        t.loadFont(false);
        t.wrapMode = wrap;
        t.hyphenate = hyphen;
        t.spaceCompress = compress;
        t.minChars = 2;
        byte[] data = text.getBytes(charset);
        // The last argument is the line-end code: 10 breaks at LF, and the compress test passes 13
        // to break at CR.
        t.setData(data, 0, data.length, 10);
        java.util.List<String> lines = new java.util.ArrayList<>();
        // layoutLine returns the length of the next line in lineBuf, or a negative value once the
        // data is used up, which ends the loop.
        for (int n; (n = t.layoutLine(width)) >= 0;) {
            lines.add(new String(t.lineBuf, 0, n) + (t.lineIndex[0] > 0 ? "|" + t.lineIndex[0] : ""));
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Lays out count lines from the canvas's current position and records where each following
     * line starts, as an absolute book offset. bufStart is added because dataPos counts within the
     * loaded chunk. starts[0] is the start of the second line on screen. dataPos is put back
     * afterwards.
     */
    static int[] lineStarts(int count) throws Exception {
        int[] starts = new int[count];
        ui(() -> {
            int p = canvas.layout.dataPos;
            for (int i = 0; i < count; i++) {
                canvas.layout.layoutLine(canvas.getWidth());
                starts[i] = canvas.layout.dataPos + canvas.bufStart;
            }
            canvas.layout.dataPos = p;
        });
        return starts;
    }

    /** A line laid out with a glyph font holds the raw codes; maps them as the system font does. */
    static String mapped(String glyphLine) {
        StringBuilder sb = new StringBuilder();
        // charMap is indexed by the raw code, so each glyph code becomes the char the system font
        // would have shown.
        for (char c : glyphLine.toCharArray()) sb.append(TextRenderer.charMap[c]);
        return sb.toString();
    }

    /**
     * Entry 41 steps the font index 1, 2, 3, 0, stores it per book under 0.font, and only index 0
     * has no glyph image. Reopening book 0 restores font 2. With that font LEFT moves to the next
     * line's start and RIGHT back to 0. After one more step to font 3, whose charWidths[3] is 2,
     * RIGHT moves forward instead.
     */
    @Test
    public void nextFontCyclesIsStoredAndTurnsTheKeys() throws Exception {
        openBook(0);
        for (int font : new int[] {1, 2, 3, 0, 1, 2}) {
            menu("41");
            assertEquals(font, canvas.layout.fontIndex);
            assertEquals(font, BookReaderMidlet.getInt("0.font", -1));
            assertEquals(font == 0, canvas.layout.glyphImage == null);
        }
        openBook(1);
        openBook(0);
        assertEquals(2, canvas.layout.fontIndex);
        assertEquals(1, canvas.layout.charWidths[3]);
        paint();
        int next = canvas.bottomMarker;
        action(Canvas.LEFT);
        assertEquals(next, canvas.pos);
        action(Canvas.RIGHT);
        assertEquals(0, canvas.pos);
        action(Canvas.FIRE);
        paint();
        key(-7);
        menu("41");
        assertEquals(2, canvas.layout.charWidths[3]);
        action(Canvas.RIGHT);
        assertEquals(next, canvas.pos);
        // Four fonts in all, so stepping from 3 wraps to 0.
        menu("41");
        assertEquals(0, canvas.layout.fontIndex);
    }

    /**
     * Book 1 is single-byte Cyrillic: the system font shows it directly, and a glyph font yields
     * raw codes that mapped turns back into the same text. Book 2 is UTF-16LE, so seeking to odd
     * byte 1001 lands on 1000, a whole char. The line there matches the decoded text at char 1000
     * / 2 = 500.
     */
    @Test
    public void cyrillicAndTwoByteBooks() throws Exception {
        openBook(1);
        assertEquals("Зимняя дорога", firstLine());
        menu("41");
        assertEquals("Зимняя дорога", mapped(firstLine()));
        // After one step, three more give 1 + 3 = 4, which wraps back to font 0 for the next book.
        for (int i = 0; i < 3; i++) menu("41");

        openBook(2);
        assertEquals("The Clockmaker's Notes", firstLine());
        ui(() -> canvas.seek(1001));
        assertEquals(1000, canvas.pos);
        String text = new String(book(2), "UTF-16LE");
        assertTrue(text.startsWith(firstLine(), 500));
        menu("41");
        assertTrue(text.startsWith(firstLine(), 500));
        for (int i = 0; i < 3; i++) menu("41");
    }

    /**
     * Entries 421 to 425 set wrap modes 0 to 4 and store them under wrap. 426 steps the mode: 4
     * goes to 0 and 0 to 1. 431 and 432 each turn on one of hyphenate and spaceCompress, starting
     * from both off.
     */
    @Test
    public void wrapHyphenAndCompressComeFromTheMenu() throws Exception {
        openBook(0);
        for (int wrap = 0; wrap <= 4; wrap++) {
            menu("42" + (wrap + 1));
            assertEquals(wrap, BookReaderMidlet.getInt("wrap", -1));
            assertEquals(wrap, canvas.layout.wrapMode);
        }
        menu("426");
        assertEquals(0, canvas.layout.wrapMode);
        menu("426");
        assertEquals(1, canvas.layout.wrapMode);
        menu("423");
        assertFalse(canvas.layout.hyphenate || canvas.layout.spaceCompress);
        menu("431");
        menu("432");
        assertTrue(canvas.layout.hyphenate && canvas.layout.spaceCompress);
        // Clearing both flags lets later tests lay out without hyphenation or compression.
        BookReaderMidlet.putProp("hyphen", null);
        BookReaderMidlet.putProp("compress", null);
    }

    /**
     * At 100 pixels, mode 0 keeps each source line whole. Mode 1 cuts at the pixel limit mid-word.
     * Mode 2 breaks after the last space that fits. Mode 4 with hyphenation splits a word with a
     * hyphen to fill the line, as in "he-". In Cyrillic, mode 3 hyphenates inside long words, but
     * mode 2 breaks only at spaces even with hyphenation on. Without compression, runs of spaces
     * are kept.
     */
    @Test
    public void layoutLineBreaksByWrapMode() throws Exception {
        String en = "The lighthouse stood at the end of a narrow spit.\nShort  line   here.\n";
        assertArrayEquals(new String[] {"The lighthouse stood at the end of a narrow spit.", "Short  line   here."},
            lines(0, false, false, en, "ISO-8859-1", 100));
        assertArrayEquals(new String[] {"The lighthouse st", "ood at the end of ", "a narrow spit.", "Short  line   here", "."},
            lines(1, false, false, en, "ISO-8859-1", 100));
        assertArrayEquals(new String[] {"The lighthouse ", "stood at the end ", "of a narrow spit.", "Short  line   ", "here."},
            lines(2, false, false, en, "ISO-8859-1", 100));
        assertArrayEquals(new String[] {"The lighthouse ", "stood at the end ", "of a narrow spit.", "Short  line   he-", "re."},
            lines(4, true, false, en, "ISO-8859-1", 100));
        String ru = "Старый почтальон проваливаясь медленно тянул санки.\n";
        assertArrayEquals(new String[] {"Старый почта-", "льон провалива-", "ясь медленно ", "тянул санки."},
            lines(3, true, false, ru, "windows-1251", 100));
        assertArrayEquals(new String[] {"Старый ", "почтальон ", "проваливаясь ", "медленно тянул ", "санки."},
            lines(2, true, false, ru, "windows-1251", 100));
    }

    /**
     * With compression, space runs shrink to one, so "Short  line." becomes "Short line.". Each
     * wrapped line except a paragraph's last gets lineIndex[0] set, here 2 and 4. With 13 as the
     * line-end code, the first line is the 7 bytes "one two", and dataPos 8 is already past the
     * CR.
     */
    @Test
    public void compressJustifiesAllButAParagraphsLastLine() throws Exception {
        String en = "The lighthouse stood at the end of a narrow spit.\nShort  line.\n";
        assertArrayEquals(new String[] {"The lighthouse |2", "stood at the end |4", "of a narrow spit.", "Short line."},
            lines(2, false, true, en, "ISO-8859-1", 100));
        TextRenderer t = new TextRenderer();
        t.loadFont(false);
        t.wrapMode = 2;
        byte[] data = "one two\rthree".getBytes("ISO-8859-1");
        t.setData(data, 0, data.length, 13);
        assertEquals(7, t.layoutLine(200));
        assertEquals(8, t.dataPos);
    }

    /**
     * Entry 443 toggles the book's line-end code, stored under 0.eol and copied to the static
     * TextRenderer.terminator. With 13 the book's LF no longer ends the heading, so the first line
     * runs on and breaks after a space. Back at 10 it ends at the newline.
     */
    @Test
    public void lineEndCodeTurnsBetween10And13() throws Exception {
        openBook(0);
        menu("443");
        assertEquals(13, BookReaderMidlet.getInt("0.eol", 0));
        assertEquals(13, TextRenderer.terminator);
        assertEquals("Chapter One. The Lighthouse ", firstLine());
        menu("443");
        assertEquals(10, BookReaderMidlet.getInt("0.eol", 0));
        assertEquals("Chapter One. The Lighthouse", firstLine());
    }

    /**
     * After seeking to 300, n is the number of whole lines that fit. By default the next page
     * starts after line n, at starts[n - 1], and 442 moves that one line earlier. With spareline
     * cleared, 441 counts a partly shown bottom line when the height leaves a remainder. Height
     * 300 with line height 16 gives n = 18, remainder 12, so topMarker is starts[18]. RIGHT pages
     * to that same offset.
     */
    @Test
    public void bottomAndSpareLinesSetThePage() throws Exception {
        openBook(0);
        ui(() -> canvas.seek(300));
        int h = canvas.getHeight(), lh = canvas.layout.totalHeight, n = h / lh;
        int[] starts = lineStarts(n + 2);
        paint();
        assertEquals(starts[n - 1], canvas.topMarker);
        menu("442");
        paint();
        assertEquals(starts[n - 2], canvas.topMarker);
        BookReaderMidlet.putProp("spareline", null);
        menu("441");
        paint();
        assertEquals(starts[h % lh != 0 ? n : n - 1], canvas.topMarker);
        action(Canvas.RIGHT);
        assertEquals(starts[h % lh != 0 ? n : n - 1], canvas.pos);
        BookReaderMidlet.putProp("incbotln", null);
    }

    /**
     * After 452, entry 455 steps sbpos to 2 and then to 0. 452 again puts the bar on the bottom
     * row, whose leftmost pixel paints dark. 454 hides the bar. Holding 4, 5 and 6 after FIRE
     * shows it, and releasing 6 hides it again.
     */
    @Test
    public void statusBarMenuHidesStepsAndShows() throws Exception {
        openBook(0);
        menu("452");
        menu("455");
        assertEquals(2, BookReaderMidlet.getInt("sbpos", -1));
        menu("455");
        assertEquals(0, BookReaderMidlet.getInt("sbpos", -1));
        menu("452");
        int w = canvas.getWidth(), h = canvas.getHeight();
        assertTrue(dark(paint()[(h - 1) * w]));
        menu("454");
        assertFalse(dark(paint()[(h - 1) * w]));
        action(Canvas.FIRE);
        ui(() -> { canvas.keyPressed('4'); canvas.keyPressed('5'); canvas.keyPressed('6'); });
        assertTrue(dark(paint()[(h - 1) * w]));
        ui(() -> canvas.keyReleased('6'));
        assertFalse(dark(paint()[(h - 1) * w]));
        BookReaderMidlet.putProp("sbhide", null);
    }

    /**
     * Margins of 30, 20 and 15 with a text height of 120 must keep every dark pixel in x from 30
     * to w - 21 and y from 15 to 117. Row 119 is skipped because the bottom status bar set by 452
     * is drawn there. More than 500 dark pixels prove text was drawn at all.
     */
    @Test
    public void marginsAndHeightNarrowTheText() throws Exception {
        openBook(0);
        menu("452");
        BookReaderMidlet.putInt("mgleft", 30);
        BookReaderMidlet.putInt("mgright", 20);
        BookReaderMidlet.putInt("mgtop", 15);
        BookReaderMidlet.putInt("height", 120);
        int[] px = paint();
        int w = canvas.getWidth();
        int dark = 0;
        for (int y = 0; y < canvas.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                boolean text = x >= 30 && x < w - 20 && y >= 15 && y < 118;
                if (dark(px[y * w + x]) && y != 119) {
                    assertTrue(x + "," + y, text);
                    dark++;
                }
            }
        }
        assertTrue(dark > 500);
        for (String p : new String[] {"mgleft", "mgright", "mgtop", "height"}) BookReaderMidlet.putProp(p, null);
    }
}
