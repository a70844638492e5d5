/*
 * Checks the pause menu (node 16) by playing real rounds through the shared RoadPlay helpers. Each
 * test that plays starts a fresh round with RoadPlay.newGame, which first returns to the main
 * menu, so no test depends on where another one stopped. The program boots once for the class, and
 * the tests read the static fields of GameState, GameCanvas and the player's Drill to see what
 * each key did. Key codes 49, 51, 55 and 57 are the MIDP codes of the number keys 1, 3, 7 and 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu (node 16): resume, main menu and Continue, options, quit, the bonus forfeit, key sequences. */
public class PauseMenuTest {
    @BeforeClass
    public static void boot() {
        Host.bootToMenu();
    }

    /** Drives forward a little, then brakes to a stop, so the place stays put while nothing is held. */
    private static Drill newGameDrivenAndStopped() {
        final Drill car = RoadPlay.newGame();
        Host.hold(Host.UP, 600);
        // Pressing DOWN while moving brakes the car. It stays pressed until velY reaches 0, and
        // the finally block releases it even when the wait times out, so later tests don't start
        // with a key held.
        GameMidlet.gameCanvas.keyPressed(Host.DOWN);
        try {
            Host.waitFor("the car stopped", new Callable() {
                public Object call() { return Boolean.valueOf(car.velY == 0); }
            });
        } finally {
            GameMidlet.gameCanvas.keyReleased(Host.DOWN);
        }
        Host.sleep(100);
        // The stop must come before depth reaches ROUND_BASE + ROUND_STEP.
        assertTrue(GameState.depth < GameState.ROUND_BASE + GameState.ROUND_STEP);
        return car;
    }

    /** Opens the pause menu and types the weapon key sequence 9 7 3 1 there. */
    private static void pauseAndType9731() {
        RoadPlay.pause();
        Host.tap(57);
        Host.tap(55);
        Host.tap(51);
        Host.tap(49);
    }

    private static boolean continueShown() {
        return (GameEngine.getNodeEffects(2)[7] & 1) == 0; // item 0 (line 11) without its lock bit
    }

    @Test
    public void rightSoftKeyPausesAndResumeGoesOnFromTheSamePlace() {
        Drill car = newGameDrivenAndStopped();
        // Depth and posX can only stay equal across the pause because the car was stopped first; a
        // moving car would change them during the 300 ms sleep.
        int depth = GameState.depth;
        int x = car.posX;
        RoadPlay.pause();
        RoadPlay.resume();
        Host.sleep(300);
        // State 3 is the one RoadPlay waits for while a round is in play, and car state 4 is
        // driving.
        assertEquals(3, GameCanvas.state);
        assertEquals(4, car.state);
        assertEquals(depth, GameState.depth);
        assertEquals(x, car.posX);
    }

    @Test
    public void mainMenuKeepsTheRoundAndContinueGoesBackToIt() {
        Drill car = newGameDrivenAndStopped();
        int depth = GameState.depth;
        RoadPlay.pause();
        Host.choose(10);
        assertTrue(RoadPlay.on(2));
        assertTrue(continueShown());
        Host.choose(11);
        RoadPlay.waitState(3);
        Host.sleep(300);
        // The resumed player is the same Drill object, so Continue kept the round and didn't start
        // a new one.
        assertTrue(car == GameState.player);
        assertEquals(4, car.state);
        assertEquals(depth, GameState.depth);
    }

    @Test
    public void optionsOpenFromThePauseMenuAndBackReturnsThere() {
        RoadPlay.newGame();
        RoadPlay.pause();
        Host.choose(13);
        assertTrue(RoadPlay.on(4));
        // Back from the options lands on node 16, where they were opened from, not on the main
        // menu.
        Host.choose(3);
        assertTrue(RoadPlay.on(16));
    }

    @Test
    public void quitGameEndsTheRoundAndHidesContinue() {
        RoadPlay.newGame();
        RoadPlay.pause();
        Host.choose(27);
        assertTrue(RoadPlay.on(2));
        assertFalse(GameState.canContinue);
        assertFalse(continueShown());
    }

    @Test
    public void ruleLeavingForThePauseMenuTakesBackARunningBonusOnce() {
        RoadPlay.newGame();
        // At the start of a round the running bonus is counted in bonusTotal. The first pause
        // takes it back to 0, and a second pause while the bonus still runs leaves it at 0.
        assertEquals(GameState.bonusValue, GameState.bonusTotal);
        RoadPlay.pause();
        assertEquals(0, GameState.bonusTotal);
        RoadPlay.resume();
        assertTrue(GameState.bonusActive);
        RoadPlay.pause();
        assertEquals(0, GameState.bonusTotal);
        RoadPlay.resume();

        // After the bonus time is over, a pause leaves bonusTotal as it was.
        RoadPlay.endBonus();
        int total = GameState.bonusTotal;
        RoadPlay.pause();
        assertEquals(total, GameState.bonusTotal);
    }

    @Test
    public void keys1379OnThePauseMenuUnlockTheStarKeyWarp() {
        final Drill car = RoadPlay.newGame();
        Host.tap(Host.STAR);
        assertTrue(car.posY > 122880);
        assertFalse(GameState.cameraLocked);

        RoadPlay.pause();
        Host.tap(49);
        Host.tap(51);
        Host.tap(55);
        Host.tap(57);
        RoadPlay.resume();
        // The unlock typed on the pause menu only shows after GameCanvas.running becomes false.
        Host.waitFor("the unlock taken up", new Callable() {
            public Object call() { return Boolean.valueOf(!GameCanvas.running); }
        });
        Host.tap(Host.STAR);
        assertTrue("posY " + car.posY, car.posY <= 122880);
        assertTrue(GameState.cameraLocked);
    }

    @Test
    public void keys9731ThenPoundOnThePauseMenuGiveWeaponModeOneAndItsAlarm() {
        final Drill car = RoadPlay.newGame();
        pauseAndType9731();
        // The sequence alone leaves mode at 0; the pound key switches it. The alarm is still off
        // while paused and only comes on after resuming, within 3 s.
        assertEquals(0, car.mode);
        Host.tap(Host.POUND);
        assertEquals(1, car.mode);
        assertEquals(3, car.fuel);
        assertFalse(GameState.alarmOn);
        RoadPlay.resume();
        Host.waitFor("the alarm", new Callable() {
            public Object call() { return Boolean.valueOf(GameState.alarmOn); }
        }, 3000);
    }

    @Test
    public void ruleOilRunsOutWhileTheLeftSoftKeyIsHeld() {
        final Drill car = RoadPlay.newGame();
        pauseAndType9731();
        Host.tap(Host.POUND);
        Host.tap(Host.POUND);
        // Two pounds give mode 2 with fuel 3. Holding the left soft key for 1 s uses all 3 fuel,
        // and mode drops back to 0.
        assertEquals(2, car.mode);
        assertEquals(3, car.fuel);
        RoadPlay.resume();
        Host.hold(Host.SOFT_LEFT, 1000);
        assertEquals(0, car.fuel);
        assertEquals(0, car.mode);
        RoadPlay.pause();
        Host.tap(Host.POUND);                           // weapon 3: the next pound gives weapon 1 again
    }
}
