package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the suite's MIDlet in MicroEmulator's headless host, in this JVM, and drives it through
 * the canvases' key handlers with MIDP key codes.
 */
public final class Host {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

    private Host() {}

    public static void boot(String midlet) {
        boot(midlet, "memory");
    }

    /** Boots the MIDlet with the given record store kind, "memory" or "file". */
    public static void boot(final String midlet, final String rms) {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
                        "--resizableDevice", "240", "320", midlet, "--propertiesjad", "game.jad" });
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet shows a screen", new Callable() {
            public Object call() { return Boolean.valueOf(GameMidlet.instance != null && current() != null); }
        });
    }

    /** Boots GameMidlet (the game without the splash) and passes the title to the main menu. */
    public static void bootToMenu() {
        boot("unnamed.GameMidlet");
        toMainMenu();
    }

    /** Waits for the title and passes it with the fire key. */
    public static void toMainMenu() {
        waitFor("the title", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.state == 2 && GameEngine.getCurrentNode() == 0); }
        });
        for (int i = 0; i < 100 && GameEngine.getCurrentNode() != 2; i++) {
            tap(FIRE);
        }
        Assert.assertEquals(2, GameEngine.getCurrentNode());
    }

    /** Answers the splash's sound question with a soft key and passes the title to the main menu. */
    public static void answerSoundQuestion(final int softKey) {
        boot("com.dp.cmcc.CMCCMidlet");
        Assert.assertEquals(240, current().getWidth());
        Assert.assertEquals(320, current().getHeight());
        sleep(2500);
        ((SplashCanvas) current()).keyPressed(softKey);
        waitFor("the game canvas", new Callable() {
            public Object call() { return Boolean.valueOf(GameMidlet.gameCanvas != null && current() == GameMidlet.gameCanvas); }
        }, 20000);
        toMainMenu();
    }

    /** GameCanvas's persisted settings (record 0): slot 0 sound off, slot 1 vibration off. */
    public static byte[] settings() {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("settings");
            f.setAccessible(true);
            return (byte[]) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The current screen, read through the host without creating a Display: a test thread must
     * not race the MIDlet's own first Display.getDisplay.
     */
    /** Record 1 as GameCanvas.loadHighScores reads it: "NAME score" rows, comma separated. */
    public static String table() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceStore.loadRecord(1, true)));
        StringBuffer rows = new StringBuffer();
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            rows.append(in.readUTF()).append(' ').append(in.readInt()).append(i > 1 ? "," : "");
        }
        return rows.toString();
    }

    public static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /**
     * Presses and releases a key on the game canvas, then waits until the game has run two frames,
     * so that two keys never reach the same frame even when the game thread stalls; a key that
     * hides the canvas or ends the program stops the frames, and the wait with them.
     */
    public static void tap(int code) {
        final int f = GameCanvas.frameCounter;
        GameMidlet.gameCanvas.keyPressed(code);
        GameMidlet.gameCanvas.keyReleased(code);
        waitFor("two frames after key " + code, new Callable() {
            public Object call() {
                return Boolean.valueOf(GameCanvas.frameCounter - f >= 2 || GameCanvas.frameCounter < f
                        || GameCanvas.paused || GameCanvas.state == 7);
            }
        }, 5000);
    }

    /** Holds a key down on the game canvas for the given time. */
    public static void hold(int code, long millis) {
        GameMidlet.gameCanvas.keyPressed(code);
        sleep(millis);
        GameMidlet.gameCanvas.keyReleased(code);
        sleep(100);
    }

    /** Moves the selection of the current list to the item showing the given text line. */
    public static void select(int line) {
        for (int i = 0; i < 20; i++) {
            int[] items = GameEngine.getNodeEffects(GameEngine.getCurrentNode());
            if (items[GameEngine.getSelectedIndex() * 8] == line) {
                return;
            }
            tap(DOWN);
        }
        Assert.fail("no item shows line " + line);
    }

    /** Selects the item showing the given line and activates it. */
    public static void choose(int line) {
        select(line);
        tap(FIRE);
    }

    public static void waitFor(String what, Callable condition) {
        waitFor(what, condition, 15000);
    }

    public static void waitFor(String what, Callable condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    Assert.fail("timed out waiting for " + what);
                }
                sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
