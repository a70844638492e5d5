/*
 * Plays real rounds in the headless host, with every test starting its own game through
 * RoadPlay.newGame and then reading the Drill car and the GameState statics. The MIDlet is booted
 * only once for the class, so those statics carry from one test into the next. Car or enemy fields
 * are edited only between RoadPlay.pause and resume. Positions are 8.8 fixed point: 10 px is
 * written 10 << 8. Tests that wait on the game use Host.waitFor or RoadPlay.driveUntil, and fail
 * when their time runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A round from the driver's seat: speed and steering, crashes, guns, the goal, collision rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // goal runs before the direct finishRound calls touch the awards
public class DrivingRoundTest {
    @BeforeClass
    public static void boot() {
        Host.bootToMenu();
    }

    @Test
    public void drivingUpSpeedsTheCarAndSteeringMovesItSideways() {
        Drill car = RoadPlay.newGame();
        int depth0 = GameState.depth;
        Host.hold(Host.UP, 1000);
        // -2048 is 8 px per move in 8.8 fixed point; going up the road makes velY negative and
        // depth smaller.
        assertTrue("velY " + car.velY, car.velY <= -2048);
        assertTrue(GameState.depth < depth0);

        int x0 = car.posX;
        Host.hold(Host.RIGHT, 200);
        // The pause after releasing the key gives the car time to respond before posX is read.
        Host.sleep(300);
        int x1 = car.posX;
        assertTrue(x1 > x0);
        Host.hold(Host.LEFT, 300);
        Host.sleep(300);
        assertTrue(car.posX < x1);
        // State 4 is the driving state; steering left and right must not take the car out of it.
        assertEquals(4, car.state);
    }

    @Test
    public void crashInsideTheBonusTimeCostsNoLife() {
        Drill car = RoadPlay.newGame();
        RoadPlay.steerOff(Host.RIGHT);
        assertEquals(3, car.contact);
        assertTrue(car.state == 0 || car.state == 3);
        // Lives stay at the starting 3 because the new game is still inside the bonus time.
        assertEquals(3, car.lives);
    }

    @Test
    public void crashAfterTheBonusCostsALifeThenTheCarWaitsAndDrivesOnFromTheCentre() {
        final Drill car = RoadPlay.newGame();
        // The bonus time is ended first, so the crash below costs a life.
        RoadPlay.endBonus();
        RoadPlay.steerOff(Host.LEFT);
        // The crash time is taken as soon as steerOff returns, so that the restart delay and
        // startTimeMillis can be measured against it.
        long crashed = System.currentTimeMillis();
        assertEquals(3, car.contact);
        assertEquals(2, car.lives);
        int depth = GameState.depth;

        Host.waitFor("the restart", new Callable() {
            public Object call() { return Boolean.valueOf(car.state == 4 && GameState.bonusActive); }
        });
        assertTrue("waited only " + (System.currentTimeMillis() - crashed) + " ms",
                System.currentTimeMillis() - crashed > 1000);
        // The car comes back at the road centre, converted to fixed point, and depth is unchanged,
        // so the round goes on from where the crash happened.
        assertEquals(GameState.ROAD_CENTRE << 8, car.posX);
        assertEquals(1, car.contact);
        assertEquals(depth, GameState.depth);
        assertTrue(GameState.startTimeMillis >= crashed);
        assertEquals(2, car.lives);
    }

    @Test
    public void fireSwitchesTheGunsOnAndABulletDestroysTheEnemyAhead() {
        final Drill car = RoadPlay.newGame();
        final GameObject enemy = RoadPlay.enemy();
        RoadPlay.pause();
        // Enemies come in random lanes: this one is moved into the car's lane so the guns face it.
        enemy.posX = car.posX;
        int score0 = GameState.score;
        int depth0 = GameState.depth;
        RoadPlay.resume();

        Host.tap(Host.FIRE);
        // One tap of FIRE is enough to turn the guns on.
        assertTrue(car.drilling);
        RoadPlay.driveUntil("the enemy destroyed", new Callable() {
            public Object call() { return Boolean.valueOf(enemy.state == 5); }
        }, 6000);
        RoadPlay.pause();
        int destroyed = 0;
        // Slot 0 is skipped; every object of kind 12 to 15 in state 5 counts, so several enemies
        // destroyed on the way all add to the score check.
        for (int i = 1; i < GameState.objectCount; i++) {
            GameObject o = GameState.objects[i];
            if (o.kind >= 12 && o.kind <= 15 && o.state == 5) {
                destroyed++;
            }
        }
        assertTrue(destroyed >= 1);
        // Distance adds a point per 4 px driven; what is left is the enemy points.
        int forKills = GameState.score - score0 - (depth0 - GameState.depth) / 4;
        // The delta of 2 allows for the distance points, which are worked out here by integer
        // division, not matching the game's own count exactly.
        assertEquals(GameState.ENEMY_POINTS * destroyed, forKills, 2);
        RoadPlay.resume();
    }

    @Test
    public void goalLeadsThroughTheReloadScreenToRoundTwoAndTheAwardsShowIt() {
        final Drill car = RoadPlay.newGame();
        // No earlier test in name order finishes a round, so the awards start at 0.
        assertEquals(0, GameState.achievements);
        RoadPlay.pause();
        // A round is 16000 px (over half a minute at top speed): the car is moved 300 px short of the goal.
        car.posY = 300 << 8;
        RoadPlay.resume();
        RoadPlay.driveUntil("round 2 in play", new Callable() {
            public Object call() {
                // Round 2 counts as in play when the canvas is back in state 3 and the player is
                // driving again.
                return Boolean.valueOf(GameState.level == 2 && GameCanvas.state == 3 && GameState.player.state == 4);
            }
        }, 15000);
        // previousState 4 is the reload screen the goal passes through.
        assertEquals("came through the reload screen", 4, GameCanvas.previousState);
        // The new round starts at its own depth: ROUND_BASE plus two ROUND_STEPs for level 2.
        assertEquals(GameState.ROUND_BASE + 2 * GameState.ROUND_STEP, GameState.depth);
        assertEquals(3, GameState.achievements); // a round finished, without losing a life

        RoadPlay.pause();
        Host.choose(10);
        Host.choose(15);
        assertTrue(RoadPlay.on(7));
        assertEquals(1, GameState.achievements & 1);
    }

    @Test
    public void ruleFinishRoundActsOnceWhileTheLoadIsPending() {
        RoadPlay.newGame();
        RoadPlay.pause();
        // Drill calls both every frame at the goal; on the pause menu nothing else runs them.
        for (int i = 0; i < 3; i++) {
            GameState.checkGoal();
            GameState.finishRound();
        }
        // Three rounds of calls raise the level only once and queue a single load.
        assertEquals(2, GameState.level);
        assertEquals(1, GameState.pendingLoad);
        RoadPlay.resume();
        Host.waitFor("round 2 laid out", new Callable() {
            public Object call() {
                return Boolean.valueOf(GameCanvas.state == 3 && GameState.pendingLoad == 0 && GameState.player.state == 4
                        && GameState.depth == GameState.ROUND_BASE + 2 * GameState.ROUND_STEP);
            }
        });
        // Once the load has run and pendingLoad is back to 0, the level is still 2, so the
        // repeated calls queued nothing more.
        assertEquals(2, GameState.level);
    }

    @Test
    public void ruleSideContactKnocksTheCarAwayFromTheEnemy() {
        for (int side = -1; side <= 1; side += 2) {
            final Drill car = RoadPlay.newGame();
            GameObject enemy = RoadPlay.enemy();
            RoadPlay.pause();
            // Placed 10 px to one side of the standing car, level with it after the enemy's next move.
            enemy.posX = car.posX + side * (10 << 8);
            enemy.posY = car.posY - enemy.velY;
            RoadPlay.resume();
            Host.waitFor("the knock", new Callable() {
                public Object call() { return Boolean.valueOf(car.state == 8); }
            }, 3000);
            // The knock pushes the car away from the enemy at 3 * 512: an enemy on the right (side
            // 1) gives velX -1536.
            assertEquals("side " + side, -side * 3 * 512, car.velX);
            RoadPlay.pause();
        }
    }

    @Test
    public void ruleBumpingAnEnemyFromBehindDoesNotKnockTheCar() {
        final Drill car = RoadPlay.newGame();
        final GameObject enemy = RoadPlay.enemy();
        RoadPlay.pause();
        // Moved into the car's lane, ahead of it; the car then drives into its back.
        enemy.posX = car.posX;
        RoadPlay.resume();
        // A one-element array, because the anonymous Callable can only capture final locals.
        final boolean[] knocked = new boolean[1];
        // UP is pressed directly so that it stays down; the finally block releases it, so a failed
        // wait does not leave it held for later tests.
        GameMidlet.gameCanvas.keyPressed(Host.UP);
        try {
            Host.waitFor("contact with the enemy", new Callable() {
                public Object call() {
                    knocked[0] |= car.state != 4;
                    return Boolean.valueOf(enemy.touching || enemy.stunned || knocked[0]);
                }
            }, 6000);
            // Watching goes on for a second after contact, because a knock could come a few frames
            // after the touch.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                knocked[0] |= car.state != 4;
                Host.sleep(20);
            }
        } finally {
            GameMidlet.gameCanvas.keyReleased(Host.UP);
        }
        assertFalse("car left the driving state", knocked[0]);
        assertEquals(3, car.lives);
    }
}
