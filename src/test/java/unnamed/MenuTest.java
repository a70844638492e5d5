package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shipped menu, driven with key codes. One program for all tests: each starts from and returns
 * to the main menu (node 2). Name order matters once: the high-score table is checked on its first
 * run (record 1 absent) before the reset test writes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Host.bootToMenu();
    }

    /** After a failure, backs out toward the main menu so the next test can still start there. */
    @After
    public void backToMainMenu() {
        for (int i = 0; i < 4 && GameEngine.getCurrentNode() != 2; i++) {
            Host.tap(Host.SOFT_RIGHT);
        }
    }

    /** Taps a key and waits until the program shows the node (and selection, unless -1). */
    static void key(int code, int node, int sel) {
        Host.tap(code);
        at(node, sel);
    }

    static void at(final int node, final int sel) {
        Host.waitFor("node " + node + " selection " + sel, new Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.getCurrentNode() == node
                        && (sel < 0 || GameEngine.getSelectedIndex() == sel));
            }
        }, 5000);
    }

    /** Activates the item showing the given line and waits for the node it opens. */
    static void open(int line, int node) {
        Host.choose(line);
        at(node, -1);
    }

    static String line(int id) {
        return ResourceStore.getLine(id).toString();
    }

    static final String DEFAULTS = "ACE 20000,BOB 18000,CAT 16000,DAN 14000,EVE 12000,FAY 10000";

    @Test
    public void t1_mainMenuMovesWrapsAndActivates() {
        int[] items = GameEngine.getNodeEffects(2);
        assertEquals(11, items[0]);
        assertTrue("Continue is hidden with no round", (items[7] & 1) != 0);
        assertEquals(1, GameEngine.getSelectedIndex()); // New game, the first visible item
        key(Host.DOWN, 2, 2);                           // Options
        key(Host.UP, 2, 1);
        key(Host.UP, 2, 9);                             // wraps past hidden Continue to Exit game
        assertEquals(20, items[9 * 8]);
        key(Host.DOWN, 2, 1);                           // wraps to New game, skipping Continue
        key(Host.DOWN, 2, 2);
        key(Host.FIRE, 4, 0);                           // Options opens
        key(Host.SOFT_RIGHT, 2, -1);                    // its Back soft key
    }

    @Test
    public void t2_optionsToggleSoundAndVibrationThenBack() {
        open(13, 4);
        final boolean on = GameCanvas.soundManager.enabled;
        assertEquals(on ? "Sound: On" : "Sound: Off", line(25));
        Host.tap(Host.FIRE);
        Host.waitFor("sound toggled", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.soundManager.enabled != on); }
        }, 5000);
        assertEquals(on ? "Sound: Off" : "Sound: On", line(25));
        final int toggled = GameCanvas.frameCounter;
        Host.tap(Host.FIRE);                            // within 10 frames: ignored
        Host.sleep(200);
        assertEquals(!on, GameCanvas.soundManager.enabled);
        Host.waitFor("10 frames", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.frameCounter > toggled + 11); }
        });
        Host.tap(Host.FIRE);
        Host.waitFor("sound toggled back", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.soundManager.enabled == on); }
        }, 5000);
        assertEquals(on ? "Sound: On" : "Sound: Off", line(25));

        key(Host.DOWN, 4, 1);
        assertEquals("Vibration: On", line(26));
        Host.tap(Host.FIRE);
        Host.waitFor("vibration off", new Callable() {
            public Object call() { return Boolean.valueOf(line(26).equals("Vibration: Off")); }
        }, 5000);
        final int vibrated = GameCanvas.frameCounter;
        Host.waitFor("10 frames", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.frameCounter > vibrated + 11); }
        });
        Host.tap(Host.FIRE);
        Host.waitFor("vibration on", new Callable() {
            public Object call() { return Boolean.valueOf(line(26).equals("Vibration: On")); }
        }, 5000);

        Host.select(3);                                 // the Back item
        key(Host.FIRE, 2, -1);
    }

    @Test
    public void t4_resetScoresYesNoListWithoutRightSoftKey() throws IOException {
        GameCanvas.loadHighScores(0);
        GameCanvas.insertScore(new TextString("ZED"), 99999, 0);
        assertTrue(Host.table(), Host.table().startsWith("ZED 99999,ACE 20000"));
        open(13, 4);
        open(23, 5);
        assertEquals(-1, GameEngine.getNodeData(5)[6]); // the case: no right soft key
        assertEquals(0, GameEngine.getSelectedIndex()); // Yes
        key(Host.DOWN, 5, 1);                           // No
        key(Host.UP, 5, 0);                             // Yes
        key(Host.FIRE, 4, -1);
        assertEquals(DEFAULTS, Host.table());
        key(Host.SOFT_RIGHT, 2, -1);
    }

    @Test
    public void t5_helpPagesScrollTurnAndGoBack() {
        open(16, 9);
        key(Host.RIGHT, 10, -1);
        key(Host.LEFT, 9, -1);
        key(Host.RIGHT, 10, -1);
        key(Host.RIGHT, 11, -1);
        // the last page is longer than its box: down scrolls to its end, up back to its start
        assertEquals(2, ScrollBox.getFlags(0));
        scrollUntil(Host.DOWN, 1, true);
        scrollUntil(Host.UP, 1, false);
        key(Host.LEFT, 10, -1);
        key(Host.SOFT_RIGHT, 2, -1);                    // Back: to where help was opened from
    }

    /** Taps the key (at most 5 times) until the given flag bit of the page's box is set or clear. */
    static void scrollUntil(int code, final int bit, final boolean set) {
        for (int i = 0; i < 5 && ((ScrollBox.getFlags(0) & bit) != 0) != set; i++) {
            Host.tap(code);
            Host.sleep(300);
        }
        assertEquals("flags " + ScrollBox.getFlags(0), set, (ScrollBox.getFlags(0) & bit) != 0);
    }

    @Test
    public void t6_aboutShowsTheVersion() {
        open(17, 12);
        int[] items = GameEngine.getNodeEffects(12);
        boolean shown = false;
        for (int i = 0; i < items.length; i += 8) {
            shown |= items[i] == 52 && (items[i + 7] & 1) == 0;
        }
        assertTrue("an About item shows line 52", shown);
        assertEquals("Version 0.1", line(52));
        key(Host.SOFT_RIGHT, 2, -1);
    }

    @Test
    public void t3_highScoresFirstRunShowsDefaults() throws IOException {
        assertNull("first run: no table stored yet", ResourceStore.loadRecord(1, true));
        open(14, 6);
        assertEquals(DEFAULTS, Host.table());
        assertEquals(20000, GameCanvas.highScores[0]);
        assertEquals(10000, GameCanvas.highScores[5]);
        key(Host.SOFT_RIGHT, 2, -1);
    }

    @Test
    public void t8_ruleAListWithEveryItemLockedKeepsItsSelectionAndANegativeTargetIsIgnored() throws Exception {
        java.lang.reflect.Field table = GameEngine.class.getDeclaredField("nodeEffects");
        table.setAccessible(true);
        int[] items = ((int[][]) table.get(null))[2];   // the main menu's items as moves read them
        int[] bits = new int[items.length / 8];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = items[i * 8 + 7];
            items[i * 8 + 7] |= 1;
        }
        try {
            int sel = GameEngine.getSelectedIndex();
            key(Host.DOWN, 2, sel);
            key(Host.UP, 2, sel);
        } finally {
            for (int i = 0; i < bits.length; i++) {
                items[i * 8 + 7] = bits[i];
            }
        }
        GameEngine.enterNode(-1, false);
        assertEquals(2, GameEngine.getCurrentNode());
    }

    @Test
    public void t7_awardsOpensAndGoesBack() {
        open(15, 7);
        assertEquals(6, GameEngine.getNodeData(7)[0]);
        Host.sleep(300);                                // a few frames of painting the awards
        key(Host.SOFT_RIGHT, 2, -1);
    }
}
