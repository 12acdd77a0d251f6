/*
 * Checks the first screen: the library lists the three books by title, and Select on the default
 * row opens book 0 at position 0 with its first chapter heading on top.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest extends MidletHarness {
    @Test
    public void startShowsLibraryAndOpensFirstBook() throws Exception {
        List library = BookReaderMidlet.menuList;
        assertSame(library, shown());
        assertEquals(BookReaderMidlet.libraryTitle, library.getTitle());
        assertEquals(3, library.size());
        assertEquals("The Lighthouse", library.getString(0));
        assertEquals("Зимняя дорога", library.getString(1));
        assertEquals("The Clockmaker's Notes", library.getString(2));

        command(List.SELECT_COMMAND, library);
        assertSame(canvas, shown());
        assertEquals("0.", canvas.bookName);
        assertEquals(0, canvas.pos);
        assertTrue(firstLine().startsWith("Chapter One. The"));
    }
}
