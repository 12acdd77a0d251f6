import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator headless (one start per test JVM) and drives it on the emulator's event thread. */
public class MidletHarness {
    static BookReaderMidlet midlet;
    static MenuController canvas;

    static void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "BookReaderMidlet"});
        midlet = BookReaderMidlet.instance;
        canvas = midlet.controller;
        ui(() -> { });
    }

    /** Runs r on the event thread, where MicroEmulator also paints, then waits for the screen changes and repaints it asks for. */
    static void ui(Runnable r) throws Exception {
        final RuntimeException[] failed = new RuntimeException[1];
        for (int round = 0; round < 3; round++) {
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
            canvas.serviceRepaints();
        }
        if (failed[0] != null) throw failed[0];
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
