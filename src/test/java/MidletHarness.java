import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator headless (one start per test JVM) and drives it on the emulator's event thread. */
public class MidletHarness {
    static BookReaderMidlet midlet;
    static MenuController canvas;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "BookReaderMidlet"});
        midlet = BookReaderMidlet.instance;
        canvas = midlet.controller;
        ui(() -> { });
    }

    /** Starts the MIDlet again in the same emulator, as its launcher does after an exit. */
    static void startAgain() throws Exception {
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = BookReaderMidlet.instance;
        canvas = midlet.controller;
        ui(() -> { });
    }

    /** Runs r on the event thread, where MicroEmulator also paints, then waits for the screen changes and repaints it asks for. */
    static void ui(Runnable r) throws Exception {
        final RuntimeException[] failed = new RuntimeException[1];
        for (int round = 0; round < 3 && (round == 0 || running()); round++) {
            final CountDownLatch done = new CountDownLatch(1);
            final Runnable task = round == 0 ? r : () -> { };
            BookReaderMidlet.display.callSerially(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    failed[0] = e;
                } finally {
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
            if (canvas.isShown() && running()) canvas.serviceRepaints();
        }
        if (failed[0] != null) throw failed[0];
    }

    /** False once the MIDlet has ended and MicroEmulator's launcher has taken the screen. */
    static boolean running() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases a key given by its key code. */
    static void key(int keyCode) throws Exception {
        ui(() -> { canvas.keyPressed(keyCode); canvas.keyReleased(keyCode); });
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...). */
    static void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    static void command(Command c, Displayable d) throws Exception {
        ui(() -> canvas.commandAction(c, d));
    }

    /** Opens the menu with FIRE, then presses the digit keys of the entries, as a user chooses them. */
    static void menu(String digits) throws Exception {
        action(Canvas.FIRE);
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Opens book n from the library, going there through the menu when a book is open. */
    static void openBook(int n) throws Exception {
        if (shown() == canvas && canvas.bookName != null) menu("6");
        BookReaderMidlet.menuList.setSelectedIndex(n, true);
        command(javax.microedition.lcdui.List.SELECT_COMMAND, BookReaderMidlet.menuList);
    }

    /** The whole text of book n, its chunk files joined. */
    static byte[] book(int n) throws Exception {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        java.io.InputStream in;
        for (int i = 0; (in = MidletHarness.class.getResourceAsStream("/" + n + "." + i)) != null; i++) {
            byte[] b = new byte[4096];
            for (int r; (r = in.read(b)) > 0;) all.write(b, 0, r);
        }
        return all.toByteArray();
    }

    /** Types text into the shown TextBox and chooses Select; returns the box. */
    static javax.microedition.lcdui.TextBox enter(String text) throws Exception {
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) shown();
        box.setString(text);
        command(BookReaderMidlet.cmdSelect, box);
        return box;
    }

    /** Paints the canvas into an image on the event thread and returns its pixels. */
    static int[] paint() throws Exception {
        int w = canvas.getWidth(), h = canvas.getHeight();
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
        ui(() -> canvas.paint(img.getGraphics()));
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    static boolean dark(int rgb) {
        return (rgb & 0xff) < 128;
    }

    static Displayable shown() {
        return BookReaderMidlet.display.getCurrent();
    }

    /** Lays out the line at the layout's position, as drawPage does, and leaves the position as it was. */
    static String firstLine() throws Exception {
        final String[] line = new String[1];
        ui(() -> {
            int p = canvas.layout.dataPos;
            int n = canvas.layout.layoutLine(canvas.getWidth());
            line[0] = new String(canvas.layout.lineBuf, 0, Math.max(n, 0));
            canvas.layout.dataPos = p;
        });
        return line[0];
    }
}
