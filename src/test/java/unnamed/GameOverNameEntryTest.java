package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The last life lost: message 67, the name entry (node 19), the high-score table and record 1. */
public class GameOverNameEntryTest {
    @BeforeClass
    public static void boot() {
        Host.bootToMenu();
    }

    @Test
    public void lastCrashShowsGameOverThenTheTypedNameIsStoredAtItsRank() throws Exception {
        Drill car = RoadPlay.newGame();
        // Three crashes after three bonus times would take half a minute: the car starts on its last life.
        car.lives = 0;
        // The fresh table runs 20000 down to 10000; a score that ranks needs dozens of kills: set it.
        GameState.score = 15000;
        RoadPlay.endBonus();
        RoadPlay.steerOff(Host.RIGHT);
        Host.waitFor("the game-over message", new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.gameOverPending); }
        }, 2000);
        assertEquals(-1, car.lives);
        assertEquals(3, GameCanvas.state);
        assertTrue(GameState.messageTimer > 0);

        Host.waitFor("the name entry", new Callable() {
            public Object call() { return Boolean.valueOf(RoadPlay.on(19)); }
        });
        assertFalse(GameState.canContinue);
        int score = GameState.score;
        assertTrue(score > 15000); // distance and the bonus points folded in
        assertEquals(3, GameCanvas.selectedRank); // 20000, 18000, 16000, then this score

        Host.tap(50);
        Host.tap(50);
        Host.waitFor("the letter accepted", new Callable() {
            public Object call() { return Boolean.valueOf(!GameCanvas.inputActive && GameCanvas.enteredName.length > 0); }
        }, 4000);
        assertEquals("B", GameCanvas.enteredName.toString());
        Host.waitFor("the soft keys back on", new Callable() {
            public Object call() { return Boolean.valueOf(GameEngine.getModalState() == 0); }
        });
        Host.tap(Host.SOFT_LEFT);
        Host.waitFor("the high scores", new Callable() {
            public Object call() { return Boolean.valueOf(RoadPlay.on(6)); }
        }, 3000);

        // row 3 is the typed name with the final score; the old row 3 moved down, the last dropped
        assertEquals("ACE 20000,BOB 18000,CAT 16000,B " + score + ",DAN 14000,EVE 12000", Host.table());
    }
}
