/*
 * Lets a reader page through a book stored as numbered resource chunks, draws the pages through a
 * TextRenderer, and hosts an in-canvas menu, a text view and input boxes for settings, navigation
 * and locking. open loads the per-book settings and calls seek, which keeps a two-chunk window in
 * buf and hands the renderer offsets relative to that window. paint lays out one page and records
 * the markers that forward scrolling seeks to. Keys become verbs through property lookups, and
 * menu entries are dispatched by runCommand. A worker thread wakes about every 300 ms to handle
 * the idle action, hint expiry and auto-scroll. The modes share one renderer: the menu and the
 * view point it at their own bytes, and saveAndRepaint points it back at the book text.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The canvas listens to every text box it creates and runs the worker thread started in the
 * constructor.
 */
public class MenuController extends Canvas implements java.lang.Runnable, CommandListener {
    /**
     * Shared by the text, menu and view modes; each mode hands it its own bytes through setData,
     * and saveAndRepaint points it back at buf.
     */
    TextRenderer layout;
    /** text pager data offset: abs=bufStart+relPos, rel=abs-bufStart */
    int bufStart, pos = 0;
    /**
     * Holds two chunks back to back, each half the array's length; seek slides this window over
     * the text.
     */
    byte[] buf;

    /**
     * Page size in text orientation, set by paint; for rotated screens the width and height are
     * swapped, and layout, scrolling and auto-scroll timing all divide by them.
     */
    private static int pageH, pageW;

    /**
     * screenH comes from the "height" setting when one is stored, else from the canvas height.
     */
    private static int screenW, screenH;
    /**
     * Null while no book is open; paint then draws only the credit line. It also prefixes every
     * per-book setting key, and commandAction builds it as the list index followed by a dot.
     */
    public String bookName = null;

    /**
     * Byte that ends a line in the book text, 10 or 13; item 0x34 toggles it and it is stored per
     * book under "eol".
     */
    private static int lineEnd;

    /**
     * The stored "to" offset minus the "from" offset, e.g. 20500 - 500 = 20000; every percentage
     * and progress bar divides by it.
     */
    int totalLen;

   /**
    * Incremented once per worker pass, about every 300 ms; hint expiry is counted in these ticks.
    */
   long tickCount = 0L;

    /**
     * Updated on key release and on return to the text; the idle action fires when it is older
     * than "idle_time" minutes.
     */
    long lastActivity;

     /**
      * One of TEXT, MENU or VIEW; it stays -1 until open, which keeps the worker idle.
      */
     int mode;

    /** text shown in view mode, encoded by encodeText */
    byte[] viewBuf = new byte[2000];
     /**
      * In VIEW mode, true makes keyReleased return to the text.
      */
     boolean fromKey;
    /**
     * In VIEW mode, 0 makes '#' return to the text and any other key show its code; other values
     * return on any key press.
     */
    int kind;
    /**
     * The run loop continues while this is non-null.
     */
    Thread worker;

    /**
     * autoMode 1 scrolls a page every autoDelay ms, 2 only repaints, and the other values scroll a
     * line per autoDelay divided by lines per page; both are stored as "as_type" and "as_int".
     */
    int autoMode, autoDelay;
    /**
     * runCommand turns this off for most items through its clearAuto flag.
     */
    boolean autoScroll;

    /** action to perform after text box (CommandListener)*/
    public static int pendingAction = 0;
    /**
     * Values for pendingAction; commandAction branches on them to decide what a box's string
     * means.
     */
    static final int UNLOCK = 1, POSITION = 3, POSITION_PERCENT = 4, IDLE_TIME = 5, SHOW_TEXT = 7;

    static Object lockA = null, lockB = null;

    /**
     * 0 off, 1 locked, 2 auto; item 0x37 cycles it and stores it under "keylock", and the idle
     * lock and item 0x43 set it to 1.
     */
    static int keylockMode;

    /** Start of the next page and of the next line, set while drawing the text */
    int topMarker;
    /**
     * Both hold buffer-relative dataPos values while drawPage runs, and paint then makes them
     * absolute; -1 means no page has been drawn since open, and scrollToMarker then does nothing.
     */
    int bottomMarker;

    /**
     * Drawn in place of the page while busy is set; when it is null the page is drawn as usual.
     */
    Image hourglass;
    /**
     * Callers repaint and call serviceRepaints right after setting it, so the hourglass is on
     * screen before the slow chunk read, font load or exit.
     */
    boolean busy;

/** menu table: [0] wide text flag, [1] item count, [2] menu count,
 * then for each item the menu it opens (negative if none),
 * then for each menu the offset of its record.
 * A record holds the entry count, the text start, the text length
 * and (text offset, item) pairs; the texts are in menuText.
 */
     static short[] menuData;
     /**
      * Label bytes: a menu record's text start plus an entry's text offset gives the index of that
      * label's first byte.
      */
     static byte[] menuText;

    /**
     * Wall-clock ms at which the worker next auto-scrolls.
     */
    long nextAutoTime;

    /**
     * Tick count after which the hint expires; 0 means no hint, and while it is non-zero paint
     * shows hintText in the text bar.
     */
    long hintEnd;
    String hintText;
    /**
     * Set by item 0x1c so a hidden info bar shows; keyReleased and keyPressed clear it.
     */
    boolean pressed;
    /**
     * menuOffset is the start of the open menu's record in menuData, menuIndex the selected entry
     * and menuTop the first visible entry.
     */
    private int menuId, menuOffset, menuIndex, menuTop;

    public MenuController() {
        try {
            // A class named "RTL" replaces the plain renderer when it can be loaded; any failure
            // falls back to TextRenderer.
            layout = (TextRenderer) Class.forName("RTL").newInstance();
        } catch (Exception e) {
            layout = new TextRenderer();
        }
        hourglass = BookReaderMidlet.loadImage("/hourglass.png");
        // Sized for two chunks of the "chunk" setting, because readChunk and seek treat each half
        // as one chunk file.
        buf = new byte [BookReaderMidlet.getInt("chunk", 0) << 1];

        // -1 keeps the worker idle until open selects text mode.
        mode = -1;
        autoDelay = BookReaderMidlet.getInt("as_int", 10000);
        autoMode = BookReaderMidlet.getInt("as_type", 0);
        (worker = new Thread(this)).start();
        busy = false;
     }
    /**
     * Reads the per-book settings keyed by bookName, resets the window, jumps to the saved
     * position and enters text mode. The markers are cleared after that, so scrolling waits for
     * the first paint.
     */
    public void open(String textFileName) {
        hintEnd = 0L;
        lastActivity = System.currentTimeMillis();
        bookName = textFileName;
        layout.wideChars = BookReaderMidlet.getProp(bookName + "wide") != null;
        layout.enabled =  BookReaderMidlet.getProp(bookName + "rtl") != null;
        layout.fontIndex = BookReaderMidlet.getInt(bookName+ "font",0);
        layout.loadFont(false);
        lineEnd = BookReaderMidlet.getInt(bookName + "eol" , 10);
        totalLen = BookReaderMidlet.getInt(bookName + "to", 0) - BookReaderMidlet.getInt(bookName + "from", 0);
        // A bufStart of -1 makes the following seek load both chunks whatever the earlier window
        // was.
        bufStart = -1; pos = 0;

        seek(BookReaderMidlet.getInt(bookName + "pos", 0));

        autoScroll = false;
        nextAutoTime = 0;
        BookReaderMidlet.putProp("lasttext", bookName);
        saveAndRepaint();

        topMarker = -1; bottomMarker = -1;
        keylockMode = BookReaderMidlet.getInt("keylock", 0);
        resetMenu();
     }

    /** Asks for the password, as a numeric box if the stored one has only digits */
    public final void askPassword () {
        // A numeric box is used unless the stored password has a character outside '0'..'9';
        // "1234" gets NUMERIC, while "12a4" gets ANY.
        String s = BookReaderMidlet.getProp("pwd");
        int type = TextField.NUMERIC;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {type = TextField.ANY;break;}
        }
        final TextBox tb = createTextBox(BookReaderMidlet.passwordTitle, "", type | TextField.PASSWORD, UNLOCK);
        // With Exit removed, the box closes only through the select command and the check in
        // handleTextBox.
        tb.removeCommand(BookReaderMidlet.cmdExit);
    }

    public void showCanvas(String s) {
    BookReaderMidlet.display.setCurrent(this);
    }

    /** called when a command is selected on the password or lock text box
     * @param tb input box
     */
    public void handleTextBox(TextBox tb) {
        // 0x10000 is TextField.PASSWORD, which only askPassword's box carries; this separates that
        // box from the numeric lock box of item 0x43.
        if ((tb.getConstraints() & 0x10000) != 0) {
            // password box
            if (tb.getString().equals(BookReaderMidlet.getProp("pwd"))) {
                // password correct, return to the list or the text
                BookReaderMidlet.display.setCurrent(bookName == null ? BookReaderMidlet.menuList : this);
                // Unlocking brings back the stored keylock setting, replacing the 1 that the idle
                // action or item 0x43 set.
                keylockMode = BookReaderMidlet.getInt("keylock", 0);
                resetMenu();
            }
            else {
                // wrong input
                if (tb.getTitle().equals(BookReaderMidlet.passwordTitle)) {
                    // first attempt: clear and ask again
                    tb.setString("");
                    // The new title marks the second attempt: a wrong entry under the retry title
                    // closes the app.
                    tb.setTitle(BookReaderMidlet.passwordRetryTitle);
                }
                else {
                    // second attempt: quit
                    BookReaderMidlet.instance.destroyApp(true);
                }
            }
        }
        else if (tb.getString().equals("123")) {
            // The lock box opens with "123"; when a password is stored, the password box must also
            // be passed before the canvas returns.
            if (BookReaderMidlet.getProp("pwd") != null) {
                // a password is set, ask for it
                askPassword();
            }
            else {
                BookReaderMidlet.display.setCurrent(this);
                keylockMode = BookReaderMidlet.getInt("keylock", 0);
                resetMenu();
            }
        }
    }

    /** executed when one of CMD_* command is selected */
    public void commandAction(Command c, Displayable d) {
        // Input boxes are routed by pendingAction, which createTextBox set when the box was shown.
        if (d instanceof TextBox) {
            TextBox tb = (TextBox)d;
            if (pendingAction == IDLE_TIME) {
                BookReaderMidlet.putProp("idle_time", tb.getString());
                BookReaderMidlet.display.setCurrent(this);
            }
            else if (pendingAction == SHOW_TEXT) {
                showCanvas(tb.getString());
            }
            else if (pendingAction == UNLOCK) {
                handleTextBox(tb);
            }
            else if (pendingAction == POSITION_PERCENT || pendingAction == POSITION) {
                if (c == BookReaderMidlet.cmdSelect && tb.getString().length() > 0) {
                    // A percent entry of 50 with totalLen 20000 gives newPos 10000; seek then
                    // clamps values outside the text.
                    int newPos = Integer.parseInt(tb.getString());
                    if (pendingAction == POSITION_PERCENT) {
                        newPos = newPos * totalLen / 100;
                    }
                    seek(newPos);
                }
                // Cancel and empty input also come back here without moving.
                BookReaderMidlet.display.setCurrent(this);
            }
        }
        else if (c == List.SELECT_COMMAND || c == BookReaderMidlet.cmdOpen) {
            // With no book open, the list index names the book as "<index>."; inside a book the
            // same list holds chapter entries.
            if (BookReaderMidlet.menuList.isShown() && BookReaderMidlet.menuList.getSelectedIndex() >= 0) {
                if (bookName == null) {
                    open(BookReaderMidlet.menuList.getSelectedIndex()+ ".");
                }
                // else - position from the selected entry
                else {
                    // A chapter entry is stored under bookName plus its index, and the text before
                    // its first ':' is parsed as the offset to seek to.
                    String st = BookReaderMidlet.getProp(bookName + BookReaderMidlet.menuList.getSelectedIndex());
                    seek(Integer.parseInt(st.substring(0, st.indexOf(":"))));
                }
                BookReaderMidlet.display.setCurrent(this);
            }
        }
        else if (c == BookReaderMidlet.cmdBack) {
            BookReaderMidlet.display.setCurrent(this);
        }
        else if (c == BookReaderMidlet.cmdQuit) {
            BookReaderMidlet.instance.destroyApp(true);
        }
    }

    /** Builds the info bar text from the "infobar" setting:
     * a run of '%' becomes the read percentage, 't' becomes the time.
     * Without the setting only the time is shown.
     **/
    private String infoBarText() {
        String cmd = BookReaderMidlet.getProp("infobar");
        if (cmd == null) return timeString();
        int i = cmd.indexOf('%');
        if (i != -1) {
            // val becomes 10 to the power of j, the length of the '%' run, so pos * val / totalLen
            // is the read share scaled to j digits; "%%%" with pos 1234 of 10000 gives 123.
            int j = 0, val = 1;
            for (; (i + j < cmd.length()) && cmd.charAt(i + j) == '%'; j++) {
                val *= 10;
            }
            // A single '%' would give tenths, so it is raised to whole percent, which makes "%"
            // and "%%" show the same value.
            if (val == 10) val = 100;
            String percent = new StringBuffer().append(pos * val / totalLen).toString();
            // a run of j signs shows j - 2 decimals
            while (percent.length() < j - 1) percent = "0" + percent;
            // For j > 2 the dot goes before the last j - 2 digits, so "123" becomes "12.3".
            if (j > 2)
                percent = new StringBuffer().append(percent.substring(0, percent.length() - j + 2)).append(".").append(percent.substring(percent.length() - j + 2)).toString();
            // Only j - 1 signs are replaced, so one '%' stays after the number: "%%%" renders as
            // "12.3%".
            cmd = new StringBuffer().append(cmd.substring(0, i)).append(percent).append(cmd.substring(i + j - 1)).toString();
        }
        // Only the first 't' is replaced by the time.
        if ((i = cmd.indexOf('t')) != -1) {
            cmd = new StringBuffer().append(cmd.substring(0, i)).append(timeString()).append(cmd.substring(i + 1)).toString();
        }
        return cmd;
    }

    /**
     * Formats the current hour and minute as two-digit "HH:MM".
     */
    public static String timeString() {
        StringBuffer str = new StringBuffer();
        java.util.Calendar c = java.util.Calendar.getInstance();
        int k = c.get(java.util.Calendar.HOUR_OF_DAY);
        // With "ampm" set, hours 13 to 23 become 1 to 11, while noon stays 12 and midnight 00.
        if (k > 12 && BookReaderMidlet.getProp("ampm") != null)
            k -= 12;

        if (k < 10) str.append('0');
        str.append(k).append(':');
        k = c.get(java.util.Calendar.MINUTE);
        if (k < 10) str.append('0');
        str.append(k);
        return str.toString();
    }

    /** Reads the chunk file holding pos, and the next one if cnt asks for more,
     * into buf at bOffset.
     * @return number of bytes read
     */
    private int readChunk(int pos, int bOffset, int cnt) {
        InputStream is;
        int actual = 0;
        try {
            // The chunk file index is pos divided by the chunk size: with 4096-byte chunks, pos
            // 9000 reads the resource named bookName followed by 2.
            int cmax = buf.length >> 1, fno = pos / cmax;
            is = getClass().getResourceAsStream(new StringBuffer().append("/").append(bookName).append(fno).toString());
            actual = is.read(buf, bOffset, cmax);
            // The next file is read only when more than one chunk was asked for and the first read
            // filled a whole chunk.
            if (cnt > cmax && actual == cmax) {
                is.close();
                is = getClass().getResourceAsStream(new StringBuffer().append("/").append(bookName).append(fno + 1).toString());
                actual += is.read(buf, bOffset + cmax, cmax);
            }
            is.close();
        }
        catch (Exception e) {
            // Any failure, such as a missing resource, reports 0 bytes read.
            actual = 0;
        }
        return actual;
    }

    /**
     * Moves to newPos, reading chunks from the text files if pos is not within the loaded bounds.
     * Updates the layout data and stores the position if moved further than ever.
     */
    public synchronized void seek(int newPos) {
        // Clamps the target into 0..totalLen-1.
        if (newPos < 0) {
            newPos = 0;
        }
        else if (newPos >= totalLen) {
            newPos = totalLen - 1;
        }
        // Wide text uses two bytes per char, so an odd offset moves back one byte to a char start.
        if (layout.wideChars && (newPos % 2) == 1)
            --newPos;

        // The direction of travel decides which loaded half is kept on a reload.
        boolean read = false, next = newPos > pos;

        if (bufStart >= 0) {
            int bufEnd = bufStart + buf.length;
            // A reload is needed when the target lies before the window, or within 2000 bytes of
            // its end while text continues past it. With bufStart 0, an 8192-byte buffer and
            // totalLen 20000, target 7000 reloads (9000 > 8192) but 5000 does not.
            read =  (newPos < bufStart) ||
            // small advance while not on EOF chunk
            (newPos + 2000 > bufEnd &&
            totalLen > bufEnd);
        }

        pos = newPos;
        if (bufStart < 0 || read) {

            // Shows the hourglass before the resource reads block.
            busy = true;
            repaint();
            serviceRepaints();
            // chunk size is half of buffer

            int fSize = buf.length >> 1, chOff;
            // These two steps round pos down to a chunk boundary: pos 7000 with 4096-byte chunks
            // gives chOff 4096.
            chOff = pos % fSize;
            chOff = pos - chOff;

            // When the new window is one chunk away, the shared chunk is moved inside buf and only
            // the other half is read. From bufStart 0 to chOff 4096, the upper half moves down,
            // the chunk at 8192 fills the upper half, and bufStart becomes 4096. Otherwise both
            // chunks are read fresh from chOff.
            if (bufStart >= 0 && (next ? chOff - bufStart : bufStart - chOff) <= fSize) {
                // keep the loaded half that is still needed, read the other one
                System.arraycopy(buf, next ? fSize : 0, buf, next ? 0 : fSize, fSize);
                readChunk(chOff + (next ? fSize : 0), next ? fSize : 0, fSize);
            }
            else
                readChunk(chOff, 0, fSize << 1);
            bufStart = chOff;
            busy = false;
        }
        // The renderer gets offsets relative to buf, for the current position and for the end of
        // text, so it can tell where the text stops inside the window.
        layout.setData(buf, pos - bufStart, totalLen - bufStart, lineEnd);
        // Keeps the furthest position reached per book under "maxpos".
        if (pos > BookReaderMidlet.getInt(bookName + "maxpos", 0))
            BookReaderMidlet.putInt(bookName + "maxpos", pos);
    }

    public void paint(Graphics g) {
        screenW = getWidth();
        // A stored "height" setting overrides the canvas height.
        screenH = BookReaderMidlet.getInt("height", getHeight());
        if (bookName == null) {
            g.drawString("(c) Example Author", screenW >> 1, screenH >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        if (busy && hourglass != null) {
            g.drawImage(hourglass, screenW >> 1, screenH >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        int bl = BookReaderMidlet.getInt("mgleft", 0), br = BookReaderMidlet.getInt("mgright", 0),
                bt = BookReaderMidlet.getInt("mgtop", 0), bb = BookReaderMidlet.getInt("mgbottom", 0);
        // info bar screen position
        int sb_pos = 3;
        // sb_pos 0 and 1 draw a thin progress line on two different edges, 2 a text bar with a
        // bar, and 3 nothing. A pending hint forces the text bar and the menu forces the line.
        // Text mode uses "sbpos" only when "sbhide" is unset or a key is pressed, and view mode
        // keeps 3.
        if (hintEnd != 0L)
            sb_pos = 2;
        else if (mode == 2)
            sb_pos = 0;
        else if (mode == 0) {
            if (pressed || BookReaderMidlet.getProp("sbhide") == null)
                sb_pos = BookReaderMidlet.getInt("sbpos", 0);
        }

        // screen type - portrait / left / right / upside-down
        byte[] style = layout.charWidths;
        // style[3] is the orientation from 0 to 3; [4..6] and [7..9] feed the text and background
        // colours below.
        byte type = style[3];

        if (sb_pos == 1 || sb_pos == 2) {
            // make the margin on the bar side big enough for the bar
            int size = sb_pos == 1 ? 2 : layout.totalHeight + 1;
            if (type == 0 && bb < size)
                bb = size;
            else if (type == 1 && bl < size)
                bl = size;
            else if (type == 2 && br < size)
                br = size;
            else if (type == 3 && bt < size)
                bt = size;
        }

        int sW2 = screenW - br - bl, sH2 = screenH - bb - bt;
        g.setColor(style[7] & 0xff, style[8] & 0xff, style[9] & 0xff);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(style[4] & 0xff, style[5] & 0xff, style[6] & 0xff);

        // The page is drawn relative to the margins and clipped to the area left between them.
        g.translate(bl, bt);
        g.setClip(0, 0, sW2, sH2);

        // In rotated types the text runs along the screen height, so the page width and height
        // swap.
        if (type == 0) {
            pageW = sW2;
            pageH = sH2;
        }
        else {
            pageW = sH2;
            pageH = sW2;
        }
        // keep the selected menu item visible
        if (mode == 2) {
            // Scrolls the menu so the selected entry stays among the visible rows: with 10 rows
            // and menuTop 0, selecting entry 12 sets menuTop to 3.
            if (menuTop > menuIndex) menuTop = menuIndex;
            else if (menuIndex >= menuTop + pageH / layout.totalHeight)
                menuTop = menuIndex - pageH / layout.totalHeight + 1;
        }
        drawPage(g);
        // markers are relative to the buffer, make them absolute
        if (mode == 0) {
            // drawPage stores offsets relative to buf; adding bufStart turns them into positions
            // that seek accepts.
            if (bottomMarker >= 0) {
                bottomMarker += bufStart;
            }
            if (topMarker >= 0) {
                topMarker += bufStart;
            }
        }
        else if (mode == 2) {
            g.setClip(0, 0, screenW, screenH);
            // Outlines the selected menu row across the full width.
            drawBlock(g, 0, (menuIndex - menuTop) * layout.totalHeight,
                    (type == 0 ? screenW : screenH) - 1, layout.totalHeight, false);
        }
        // position indicators
        g.translate(-bl, -bt);
        g.setClip(0, 0, screenW, screenH);
        if (sb_pos != 3) {
            int x1, y1, x2, y2;
            // screen edge the bar lies on
            int edge_pos = type < 2 ? type : 5 - type;
            // corners where the bar starts and ends
            int asc_pos = (sb_pos == 0 ? 1 : 3) + edge_pos;
            int asc_pos2 = 2 + edge_pos;
            // Corners are numbered clockwise from top-left: 0 is (0,0), 1 the top-right, 2 the
            // bottom-right, 3 the bottom-left. In portrait, sb_pos 0 runs from corner 1 to 2 down
            // the right edge, and sb_pos 1 from 3 to 2 along the bottom.
            x1 = (asc_pos % 4) == 0 || (asc_pos % 4) == 3 ? 0 : screenW - 1;
            x2 = (asc_pos2 % 4) == 0 || (asc_pos2 % 4) == 3 ? 0 : screenW - 1;
            y1 = (asc_pos % 4) == 0 || (asc_pos % 4) == 1 ? 0 : screenH - 1;
            y2 = (asc_pos2 % 4) == 0 || (asc_pos2 % 4) == 1 ? 0 : screenH - 1;

            // One of the two differences is zero, so the sum is the signed line length, scaled by
            // the read share; a 175 px line at half the text gives 87.
            int bar_len = ((x2 - x1 + y2 - y1) * pos) / totalLen;
            int bar_x = 0;
            if (sb_pos == 2) {
                String ibt = hintEnd != 0L ? hintText : infoBarText();
                char[] txt = ibt.toCharArray();
                int t_x = 0, t_y = screenH - layout.totalHeight;
                // With style[0] set, the text is drawn in the system font at the bottom-left and
                // the bar starts after its width; otherwise the renderer draws it along the bar
                // edge and returns where it ended.
                if (style[0] != 0) {
                    // text drawn with the system font
                    g.drawChars(txt, 0, txt.length, bar_x, screenH - 1, Graphics.BOTTOM | Graphics.LEFT);
                    bar_x = layout.font.charsWidth(txt, 0, txt.length);
                }
                else {
                    // start position depends on screen type 0 or 2
                    if (type == 0) t_x = t_y;
                    else if (type == 2) t_x = screenW - layout.totalHeight;
                    bar_x = layout.drawSegment(g, txt, 0, txt.length, 0, t_x, type == 0 ? screenW : screenH, layout.totalHeight);
                    g.setClip(0, 0, screenW, screenH);
                }
                // bar rect
                int sl = screenW, sb = screenH;
                if (type != 0) {
                    sl = screenH;
                    sb = screenW;
                }
                // The outline covers the rest of the bar edge after the text, and the filled part
                // is the read share of that length; drawBlock turns both for rotated screens.
                int bar_y = sb - layout.totalHeight;
                drawBlock(g, bar_x, bar_y, sl - bar_x - 1, layout.totalHeight - 1, false);
                drawBlock(g, bar_x, bar_y, ((sl - bar_x) * pos) / totalLen - 1, layout.totalHeight, true);
            }
            else {
                // thin line
                g.setStrokeStyle(Graphics.DOTTED);
                // First the full dotted line, then a solid segment of bar_len from its start.
                g.drawLine(x1, y1, x2, y2);
                g.setStrokeStyle(Graphics.SOLID);
                // The line is either horizontal or vertical, so only the varying coordinate is
                // shortened.
                if (x1 != x2)
                    x2 = x1 + bar_len;
                else
                    y2 = y1 + bar_len;
                g.drawLine(x1, y1, x2, y2);
            }
        }
    } // end of paint

    /**
     * Rectangles come in page orientation with x along the text line. For types 1 and 2 they are
     * turned to screen coordinates by swapping the axes and the width and height; in type 1 the
     * new x is screenW - y - h - 1.
     */
    private void drawBlock(Graphics g, int x, int y, int w, int h, boolean bg) {
        if (layout.charWidths[3] == 1 || layout.charWidths[3] == 2) {
            int r = x;
            if (layout.charWidths[3] == 1) {
                x = screenW - y - h - 1;
                y = r;
            }
            else {
                x = y;
                y = screenH - r - w - 1;
            }
            r = w;
            w = h;
            h = r;
        }
        else if (layout.charWidths[3] == 3) {
            // upside-down: left as is
        }

        if (bg) {
            g.fillRect(x, y, w, h);
        }
        else {
            g.drawRect(x, y, w, h);
        }
    }

/** Called every 300ms, checks time-driven changes in text mode:
 * idle action, end of a shown hint and auto-scroll.
 */
    public void run() {
        long nt;
        while (worker != null) {
            // no time-based actions for menu or text view screens
            if (isShown() && mode == TEXT) {
                nt = System.currentTimeMillis();
                String action = BookReaderMidlet.getProp("idle_action");
                // "idle_time" is in minutes, so the default 30 means 1800000 ms; "exit" closes the
                // app and an empty action locks the keys.
                if (action != null && (nt - lastActivity) > BookReaderMidlet.getInt("idle_time", 30) * 60000) {
                    if ("exit".equals(action))
                        BookReaderMidlet.instance.destroyApp(true);
                    else if ("".equals(action)) {
                        keylockMode = 1;
                        resetMenu();
                    }
                }
                // A hint set at tick T gets hintEnd T+2 and is cleared once tickCount reaches T+3,
                // about a second later.
                if (hintEnd < tickCount && hintEnd > 0) {
                    hintEnd = 0L;
                    repaint();
                }
                if (autoScroll && nextAutoTime < nt) {
                    // Mode 1 waits a whole autoDelay per page, and the other modes spread it over
                    // a page's lines: 10000 ms with 10 lines gives a line every 1000 ms.
                    nextAutoTime = nt + (autoMode == 1 ? autoDelay : autoDelay / (pageH / layout.totalHeight));
                    // Mode 2 moves nothing but still repaints.
                    if (autoMode != 2) {
                        scrollToMarker(autoMode == 1);
                    }
                    if (keylockMode == 2) resetMenu();
                    repaint();
                }
            }
            try {
                Thread.sleep(300L);
            }
            catch (Exception e) {
            }
            ++tickCount;
        }
    }

    /** Shows a text entry box with the select and exit commands.
     * @param title
     * @param content
     * @param constraints
     * @param p pending action id
     * @return resulting textbox
     */
    public TextBox createTextBox(String title, String content, int constraints, int p) {
        // A numeric box with no content starts at "0"; input is capped at 50 chars. Setting
        // pendingAction here is what lets commandAction interpret the string.
        if (content == null) content = (constraints & TextField.NUMERIC) != 0 ? "0" : "";
        TextBox tb = new TextBox(title, content, 50, constraints);

        tb.addCommand(BookReaderMidlet.cmdSelect);
        tb.addCommand(BookReaderMidlet.cmdExit);
        tb.setCommandListener(this);
        pendingAction = p;
        BookReaderMidlet.display.setCurrent(tb);
        return tb;
    }

    /** called after the keylock mode changes; has no visible effect */
    public final void resetMenu() {
    }

    /** has no effect */
    public void reserved() {
    }

    /************************** UI event handlers */
    final static int TEXT = 0, MENU = 2, VIEW = 3;
    public final void keyReleased(int keyCode) {
        // A key release counts as activity for the idle timer.
        lastActivity = System.currentTimeMillis();
        if (mode == VIEW && fromKey)
            saveAndRepaint();
        else if (pressed) {
            pressed = false;
            repaint();
        }
    }

    public final void keyPressed(int keyCode) {
        // Any key press cancels the hint.
        hintEnd = 0L;
        if (mode == VIEW) {
            if (kind == 0) { // none or yes/no
                if (keyCode == '#') {
                    // confirmed
                    saveAndRepaint();
                }
                else {
                    // Other keys replace the view with one showing the pressed code and the exit
                    // text, still kind 0, so '#' is needed to leave.
                    startTextView(new StringBuffer().append(BookReaderMidlet.keyCodeLabel).append(keyCode).append('\n')
                            .append(BookReaderMidlet.keyCodesExitText).toString(), 0, false);
                }
            }
            else {
                saveAndRepaint();
            }
            repaint();
            return;
        }
        pressed = false;
        int action = 0;
        try {
            // getGameAction may throw for codes the device does not map; 0 then means no game
            // action.
            action = getGameAction(keyCode);
        } catch (Exception ex) {
            action = 0;
        }
        // digit, '#' and '*' keys are taken by key code
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*') {
            // Digits, '#' and '*' use their own char codes when "keycodes" is set, or when the
            // device gives no game action or one above 8 (Canvas.FIRE).
            if (BookReaderMidlet.getProp("keycodes") != null || action == 0 || action > 8) {
                action = keyCode;
            }
        }
        // keyIndex is the action's position in a lookup string. In portrait, 0 to 9 are the
        // digits, 10 '*', 11 '#', and 12 to 16 the game actions FIRE, RIGHT, UP, LEFT, DOWN. The
        // rotated strings reorder digits and directions; in type 1, '3' gives index 1. The menu
        // maps digits directly, and an unmatched action gives -1.
        int keyIndex = (mode == MENU && action >= '0' && action <= '9' ? "0123456789" :
                layout.charWidths[3] == 0 ? "0123456789*#\10\5\1\2\6" :
                layout.charWidths[3] == 1 ? "0369258147*#\10\6\5\1\2" : "0741852963*#\10\1\2\6\5").indexOf(action);
        // A "codeverb.<keyCode>" setting wins over the index-based verbs.
        String cmd = BookReaderMidlet.getProp(new StringBuffer().append("codeverb.").append(keyCode).toString());
        if (mode == MENU) {
            if (keylockMode == 1)
                resetMenu();
            // In the menu, "closemenu" returns to the text and "select" acts as index 12.
            if("closemenu".equals(cmd)) {
                saveAndRepaint();
            }
            else {
                if ("select".equals(cmd))
                    keyIndex = 12;

                handleKey(keyIndex);
            }
            repaint();
            return;
        }
        if (autoScroll) {
            // During auto-scroll an "as_verb.<index>" setting overrides the code verb.
            String cmd2 = BookReaderMidlet.getProp(new StringBuffer().append("as_verb.").append(keyIndex).toString());
            if (cmd2 != null) cmd = cmd2;
        }
        if (cmd == null) {
            // "keyverb.<index>" is used only when no code verb applies.
            cmd = BookReaderMidlet.getProp(new StringBuffer().append("keyverb.").append(keyIndex).toString());
        }
        if (cmd != null) {
            if (cmd.startsWith("item."))
                selectItem(Integer.parseInt(cmd.substring(5)));
            else {
                // positioning
                if (cmd.equals("up"))
                    pageBack(false);
                else if (cmd.equals("down"))
                    scrollToMarker(false);
                else if (cmd.equals("pgup"))
                    pageBack(true);
                else if (cmd.equals("pgdn"))
                    scrollToMarker(true);
                else if (cmd.equals("select")) {
                    // Select stops auto-scroll and opens the root menu at its first entry.
                    autoScroll = false;
                    openMenu(0, 0);
                }
            }
            repaint();
        }
        resetMenu();
    }

    /** Moves back by one line or one page: lays out the text before the current
     * position and seeks to the line start that many lines back.
     */
    private void pageBack(boolean page) {
        if (pos <= 0) return;
        int linesCnt = 1;
        int oldPos = pos;
        if (page) {
            // Lines per page are counted as in drawPage: one more for a partial bottom line with
            // "incbotln", one fewer with "spareline".
            linesCnt = pageH / layout.totalHeight;
            if (BookReaderMidlet.getProp("incbotln") != null && (pageH % layout.totalHeight != 0))
                ++linesCnt;
            if (BookReaderMidlet.getProp("spareline") != null)
                --linesCnt;
        }
        // Stepping 2000 bytes back, as far as seek's reload margin, gives the renderer text before
        // oldPos to find line starts in.
        seek(pos - 2000);

        // ring of the last line starts
        int[] offs = new int[linesCnt];

        // offs is a ring of the last linesCnt line starts, and wrapped records that it has filled
        // once.
        int lineStart, arIndex = 0, wrapped = 0;
        while (true) {
            lineStart = layout.dataPos + bufStart;
            // Stops at the end of text or at the first line that would end past oldPos, so every
            // recorded line ends at or before it.
            if (layout.layoutLine(pageW) < 0 || layout.dataPos + bufStart > oldPos)
                break;
            if (arIndex >= offs.length) {
                arIndex = 0;
                wrapped = 1;
            }
            offs[arIndex++] = lineStart;
        }
        // With linesCnt 3 and starts a to e recorded, the ring holds d, e, c and arIndex is 2; 2 -
        // 3 = -1 wraps to index 2, giving c, three lines back. Without a wrap, a negative index
        // goes to the earliest start.
        arIndex -= linesCnt;
        if (arIndex < 0) {
            arIndex = wrapped != 0 ? offs.length + arIndex : 0;
        }

        arIndex = offs[arIndex];
        offs = null;
        System.gc();
        seek(arIndex);
    }

    /** Scrolls forward by a page (topMarker) or by a line (bottomMarker).
     * @param page true for a page
     */
    private void scrollToMarker(boolean page) {
        // topMarker is the start of the next page and bottomMarker the start of the second line;
        // both are -1 before the first paint, and pos then stays.
        if (topMarker != -1) {
            seek(page ? topMarker : bottomMarker);
        }
    }
    private void loadSettings() {
        // Called before each mode switch, so settings changed in the menu take effect in the next
        // layout.
        layout.minChars = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.hyphenate = BookReaderMidlet.getProp("hyphen") != null;
        layout.spaceCompress = BookReaderMidlet.getProp("compress") != null;
    }

    /** Stores text into bytes starting at offset.
     * @return true if stored as two bytes per char
     */
    public static boolean encodeText(String text, byte[] bytes, int offset) {
        // Chars stay one byte each while they are below 0x80; from the first higher char on, every
        // char is stored as its index in TextRenderer.charMap.
        String map = new String(TextRenderer.charMap);
        boolean ascii7 = true;
        int mapIndex;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x80) {
                ascii7 = false;
            }
            if (ascii7) {
                bytes[offset++] = (byte)text.charAt(i);
            }
            else {
                mapIndex = map.indexOf(text.charAt(i));
                // For a char missing from the map, offset is rewound by i, the one byte per char
                // written so far, and the whole text is rewritten as two bytes per char, low byte
                // first. The target needs room for twice the length, so viewBuf holds 1000 chars
                // in that case.
                if (mapIndex < 0) {
                    offset -= i;
                    for (int j = 0; j < text.length(); j++) {
                        bytes[offset++] = (byte)(text.charAt(j) & 0xff);
                        bytes[offset++] = (byte)(text.charAt(j) >> 8);
                    }
                    return true;
                }
                bytes[offset++] = (byte)(mapIndex & 0xff);
            }
        }
        return false;
    }

    /** shows message in the info bar for a short time */
    private void showHint(String message) {
        hintText = message;
        // Two ticks ahead; the worker clears it after about 900 ms.
        hintEnd = tickCount + 2L;
        repaint();
    }

    /** Switches to view mode showing text.
     * @param kind 0 - '#' confirms, other keys show the key code
     * @param fromKey return to the text when the key is released
     */
    private void startTextView(String text, int kind, boolean fromKey) {
        // The view text uses wrap mode 2 and line end 10, and its byte length doubles when
        // encodeText chose two bytes per char.
        this.fromKey = fromKey;
        mode = VIEW;
        this.kind = kind;
        loadSettings();
        layout.wideChars = encodeText(text, viewBuf, 0);
        layout.wrapMode = 2;
        layout.setData(viewBuf, 0, text.length() << (layout.wideChars ? 1 : 0), 10);
    }

    /** Returns to text mode: saves the font index, reloads the text settings
     * and the layout data
     */
    private void saveAndRepaint() {
        // Undoes what the menu and view modes changed: the wide flag, the "wrap" setting and the
        // renderer data at pos. The font index chosen meanwhile is saved first.
        loadSettings();
        lastActivity = System.currentTimeMillis();
        BookReaderMidlet.putInt(bookName +"font", layout.fontIndex);
        layout.wideChars = BookReaderMidlet.getProp(bookName +"wide") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = TEXT;

        layout.setData(buf, pos - bufStart, totalLen - bufStart, lineEnd);
        repaint();
    }

    /**********************************************
     * MENU UI FUNCS
     *********************************************************************/

    /** opens menu menuId with item initialIndex selected */
    private void openMenu(int menuId, int initialIndex) {
        loadSettings();
        this.menuId = menuId;
        // Records start after the three header values, the item table and the offset table; with
        // 40 items, 12 menus and 30 stored for menu 2, its record starts at 55 + 30 = 85.
        menuOffset = //offset to menu record
        3 + menuData[1] + menuData[2];
        menuOffset = menuData[3 + menuData[1] + menuId] + menuOffset;
        menuTop = 0;
        menuIndex = initialIndex;
        // Menu labels are wide when header value 0 is set.
        layout.wideChars = menuData[0] != 0;
        layout.wrapMode = 0;
        mode = MENU;
        repaint();
    }

    private void selectItem(int item) {

        // item opening a menu
        short cidx = menuData[item + 3];
        if (cidx >= 0) {
            openMenu(cidx, 0);
            return;
        }
        // find menu that references item
        for (int i = 0; i < menuData[2]; i++) {
            int ci = 3 + menuData[1] + menuData[2];
            ci = menuData[3 + menuData[1] + i] + ci;
            for (int j = 0; j < menuData[ci]; j++) {
                if (menuData[ci + 4 + (j << 1)] == item) {
                    openMenu(i, j);
                    // If the command succeeded and left the menu mode in place, the text is shown
                    // again; a view started by the command stays.
                    if (runCommand(item) && mode == MENU) {
                        saveAndRepaint();
                    }
                    return;
                }
            }
        }
    }

    private void handleKey(int keyIndex) {
        int index, i, k;
        // Indexes 16 and 14 move the selection down and up with wrap-around, from the last entry
        // to the first and back.
        if (keyIndex == 16) {
            if (menuIndex < menuData[menuOffset] - 1)
                menuIndex++;
            else
                menuIndex = 0;
        }
        else if (keyIndex == 14) {
            if (menuIndex > 0) menuIndex--;
            else
                menuIndex = menuData[menuOffset] - 1;
        }
        // back to parent menu
        else if (keyIndex == 15) {
            // From a submenu, the item that opens the current menu is found and its parent menu
            // reopens with that item selected; from the root menu the text is shown again.
            if (menuId != 0) {
                for (i = 0; i < menuData[1]; i++) {
                    if (menuData[3 + i] == menuId) {
                        for (int j = 0; j < menuData[2]; j++) {
                            int ci = 3 + menuData[1] + menuData[2];
                            ci = menuData[3 + menuData[1] + j] + ci;
                            for (k = 0; k < menuData[ci]; k++) {
                                if (menuData[ci + 3 + (k << 1) + 1] == i) {
                                    openMenu(j, k);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            else saveAndRepaint();
        }
        // select current item or the one whose label starts with the pressed key
        else if (keyIndex <= 13) {
            index = this.menuIndex;
            // For index 0 to 11, the entry whose label starts with that digit, '*' or '#' is
            // chosen, while 12 and 13 take the current entry; a -1 index matches nothing.
            if (keyIndex < 12) {
                index = -1;
                i =
                (keyIndex == 11) ? '#' :
                (keyIndex == 10) ? '*' :
                keyIndex > 9 || keyIndex < 0 ? -1 : keyIndex + '0';
                if (i >= 0) {
                    k = menuData[menuOffset + 1];
                    for (int j = 0; j < menuData[menuOffset]; j++) {
                        int idx = k + menuData[menuOffset + 3 + (j << 1)];
                        // With wide labels the second byte must be zero, so only a one-byte char
                        // matches.
                        if (i == menuText[idx] && (menuData[0] == 0 || menuText[idx + 1] == 0)) {
                            index = j;
                            break;
                        }
                    }
                }
            }
            if (index >= 0) {
                this.menuIndex = index;
                short item = menuData[menuOffset + 3 + (menuIndex << 1) + 1];
                short cidx = menuData[3 + item];
                if (cidx >= 0) {
                    openMenu(cidx, 0);
                }
                else {
                    if (runCommand(item) && mode == MENU)
                        saveAndRepaint();
                }
            }
        }
        // Leaving the menu persists the settings.
        if (mode != MENU) BookReaderMidlet.instance.persist(false);
    }

    /** Performs a menu item.
     * @return false if the list to go to does not exist
     */
    private boolean runCommand(int item) {
        // The branches are tested in order. Every item of menus 10 and 5 goes to that menu's
        // branch, then items 1 and 0x43 are checked, then menu 8, and menu 3 only after the other
        // item numbers. done is false only when a target list is missing.
        boolean done = true, clearAuto = true;
        if (item == 0xB) {
            // nothing to do
        }
        else if (menuId == 10) {
            if (item == 0x37) {
                clearAuto = false;
                // The key lock cycles 0, 1, 2, 0 without stopping auto-scroll, and the hint names
                // the new state.
                keylockMode += 1;
                if (keylockMode > 2)
                    keylockMode = 0;
                showHint(keylockMode == 0 ? BookReaderMidlet.keylockOffHint : (keylockMode == 2 ? BookReaderMidlet.keylockAutoHint :
                    BookReaderMidlet.keylockOnHint));
                resetMenu();
                BookReaderMidlet.putInt("keylock", keylockMode);
            }
        }
        else if (menuId == 5) {
            clearAuto = false;
            // The first three entries set "sbpos" to their own index, and item 0x1b cycles it
            // through 0, 1, 2.
            if (menuIndex < 3 || item == 0x1b) {
                int sbPos = item == 0x1b ? BookReaderMidlet.getInt("sbpos", 0) + 1 : menuIndex;
                if (sbPos > 2) {
                    sbPos = 0;
                }
                BookReaderMidlet.putInt("sbpos", sbPos);
            }
            else if (item == 0x1a) {
                BookReaderMidlet.putProp("sbhide", "");
            }
            else if (item == 0x1c) {
                pressed = true;
            }
        }
        else if (item == 1) {
            // The hourglass stays up while the app shuts down.
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.instance.destroyApp(true);
        }
        else if (item == 0x43) {
            keylockMode = 1;
            resetMenu();
            // The numeric box has no Exit, so it closes only with "123", or with the password
            // through handleTextBox.
            TextBox tb = createTextBox(BookReaderMidlet.lockTitle, "", TextField.NUMERIC, UNLOCK);
            tb.removeCommand(BookReaderMidlet.cmdExit);
        }
        else if (menuId == 8) { // items 0-4 pick the wrap mode, item 42 cycles it
            int wrap_state = BookReaderMidlet.getInt("wrap", 0);
            // Entries 0 to 4 pick the wrap mode directly, and item 0x2a cycles it through 0 to 4.
            if (menuIndex <= 4)
                wrap_state = menuIndex;
            else if (item == 0x2a && ++wrap_state > 4) {
                wrap_state = 0;
            }
            BookReaderMidlet.putInt("wrap", wrap_state);
        }
        else if (item == 3)
            seek(0);
        else if (item == 4) {
            // The text layout must be back on buf before pageBack lays it out; pos at the end then
            // makes pageBack step one page back from there.
            saveAndRepaint();
            pos = totalLen;
            pageBack(true);
        }
        else if (item == 0x21) {
            BookReaderMidlet.putProp("idle_action", null);
        }
        else if (item == 0x20) {
            BookReaderMidlet.putProp("idle_action", "");
        }
        else if (item == 0x1f) {
            BookReaderMidlet.putProp("idle_action", "exit");
        }
        else if (item == 0x1e) {
            createTextBox(BookReaderMidlet.idleTimeTitle, "" + BookReaderMidlet.getInt("idle_time", 30), TextField.NUMERIC, IDLE_TIME);
        }
        else if (item == 5) {
            createTextBox(BookReaderMidlet.percentTitle, "" + (pos * 100 / totalLen), TextField.NUMERIC, POSITION_PERCENT);
        }
        else if (item == 6) {
            TextBox tb = createTextBox(BookReaderMidlet.positionLabel, "" + pos, TextField.NUMERIC, POSITION);
            tb.setTicker(new Ticker("0-" + (totalLen - 1)));
        }
        else if (item == 0x8 || item == 0x9) {
            // check target list exists
            if (BookReaderMidlet.getProp(item == 8 ? bookName +"1" : "1.0") == null)
                done = false;
            else {
                int currIdx = 0;
                // Saving the position lets the book resume here when it is opened again.
                BookReaderMidlet.putInt(bookName + "pos", pos);
                if (item == 9) { // back
                    // bookName without its final dot is the list index to select again.
                    currIdx = Integer.parseInt(bookName.substring(0, bookName.length() - 1));
                    bookName = null;
                    BookReaderMidlet.putProp("lasttext", null);
                }

                BookReaderMidlet.instance.rebuildList();
                if (item == 9) {
                    BookReaderMidlet.menuList.setSelectedIndex(currIdx, true);
                }
                BookReaderMidlet.display.setCurrent(BookReaderMidlet.menuList);
            }
        }
        else if (item == 0x34) {
            // Toggles between 10 and 13.
            lineEnd = lineEnd == 10 ? 13 : 10;
            BookReaderMidlet.putInt(bookName + "eol", lineEnd);
        }
        else if (item == 0x2D) {
            try {
            busy = true;
            repaint();
            serviceRepaints();
            layout.loadFont(true);
            }
            finally {
            // The finally block clears busy even if the font load throws.
            busy = false;
            }
        }
        else if (item == 0x30) {
            // These flags are stored as empty strings because only their presence is tested.
            BookReaderMidlet.putProp("hyphen", "");
        }
        else if (item == 0x31) {
            BookReaderMidlet.putProp("compress", "");
        }
        else if (item == 0x32) {
            BookReaderMidlet.putProp("incbotln", "");
        }
        else if (item == 0x33) {
            BookReaderMidlet.putProp("spareline", "");
        }
        else if (item == 0x46) {
            startTextView(new StringBuffer().append(BookReaderMidlet.keyCodesText).append('\n')
                         .append(BookReaderMidlet.keyCodesExitText).toString(), 0, false);
        }
        else if (item == 0x45)
        {
            clearAuto = false;
            StringBuffer sb = new StringBuffer();
            int from = BookReaderMidlet.getInt(bookName + "from", 0);
            int mpos = BookReaderMidlet.getInt(bookName + "to", 0);
            int mlen = BookReaderMidlet.getInt(bookName + "total", 0);
            sb.append(timeString()).append('\n')
            .append(BookReaderMidlet.positionInfoLabel).append(pos).append('/').append(totalLen).append(" (").append(pos * 100 / totalLen)
            .append("%)\n");
            // The file line appears only when the text is part of a larger file: "from" is
            // non-zero or "to" differs from "total".
            if (from != 0 || mpos != mlen)
                sb.append(BookReaderMidlet.fileInfoLabel).append(from + pos).append('/').append(mlen).append('\n');
            if (BookReaderMidlet.getProp(bookName + "1") != null) {
                sb.append(BookReaderMidlet.chapterInfoLabel).append(from + pos).append('/').append(0).append('\n');
            }
            String s = System.getProperty("microedition.io.file.FileConnection.version");
            if (s != null) sb.append("filecon:").append(s).append('\n');
            // Kind 2 with fromKey set, so the view closes when the key is released.
            startTextView(sb.toString(), 2, true);

            reserved();
        }
        else if (menuId == 3) {
            clearAuto = false;
            int step = BookReaderMidlet.getInt("as_step", 1000);
            if (item == 0xE) {
                // The delay changes by "as_step"; it drops only while above the step and grows
                // only while under 30000, so with a step of 1000, 1500 goes to 500 and stops
                // there.
                if (autoDelay > step)
                    autoDelay -= step;
                showHint(new StringBuffer().append(autoDelay).toString());
            }
            else if (item == 0xF) {
                if (autoDelay < 30000)
                    autoDelay += step;
                showHint(new StringBuffer().append(autoDelay).toString());
            }
            else if (item == 0x11) autoMode = 0;
            else if (item == 0x10) autoMode = 1;
            else if (item == 0x12) autoMode = 2;
            else if (item == 0x13) autoMode = 3;
            else if (item == 0x14)
                autoScroll = !autoScroll;
            // Every item here except the toggle also starts auto-scroll.
            if (item != 0x14) autoScroll = true;
            BookReaderMidlet.putInt("as_int", autoDelay);
            BookReaderMidlet.putInt("as_type", autoMode);

        }
        // Other commands stop auto-scroll.
        if (clearAuto)
            autoScroll = false;
        return done;
    }

    private final void drawPage(Graphics g) {
        int nLines = pageH / layout.totalHeight, i;
        int y = 0, inc = layout.totalHeight;
        g.setFont(layout.font);

        if (layout.charWidths[3] != 0) { // non-portrait

            // In type 1 the lines are placed from the far edge back toward zero.
            if (layout.charWidths[3] == 1) { // lines go backwards from the far edge
                y = pageH - layout.lineHeight;
                inc = -inc;
            }
            else
                y = 0;
        }

        // "incbotln" adds one line for a partly visible bottom row.
        if (BookReaderMidlet.getProp("incbotln") != null && (pageH % layout.totalHeight != 0))
            nLines = nLines + 1;

        int incomplLinesCount = 0;
        if (mode == TEXT) {
            // With "spareline", topMarker is taken one line early, so the last line shown
            // reappears at the top of the next page.
            incomplLinesCount = BookReaderMidlet.getProp("spareline") != null ? 1 : 0;
            topMarker = -1; bottomMarker = -1;
        }
        else if (mode == MENU) {

            // The menu lays out labels from the entry at menuTop to the end of the menu's text.
            layout.setData(menuText, menuData[menuOffset + 1] + menuData[menuOffset + 3 + (menuTop << 1)],
            menuData[menuOffset + 1] + menuData[menuOffset + 2], 10);
        }

        int oldPos = layout.dataPos;

        // layoutLine returns a negative value at the end of the data; a zero result draws nothing
        // but still advances y.
        for (i = 0; nLines-- > 0 && (i = layout.layoutLine(pageW)) >= 0;) {
            if (i > 0) layout.drawLine(g, i, y, pageW, pageH);

            if (mode == TEXT) {
                // bottomMarker becomes the start of the second line. topMarker is taken when the
                // remaining count equals the spare lines: with 10 lines and none spare, that is
                // after the tenth line.
                if (bottomMarker == -1)
                    bottomMarker = layout.dataPos;
                if (nLines == incomplLinesCount)
                    topMarker = layout.dataPos;
            }
            y += inc;
        }
        // Reaching the end of the text on this page records the whole book as read.
        if (mode == TEXT && layout.dataPos + bufStart >= totalLen) {
        // text ended on this screen
            BookReaderMidlet.putInt(bookName + "maxpos", totalLen);
        }
        // Restoring dataPos leaves the renderer at the page start, so the next paint draws the
        // same page.
        layout.dataPos = oldPos;
    }

}
