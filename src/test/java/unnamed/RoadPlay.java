package unnamed;

import java.util.concurrent.Callable;

/** Small steps shared by the round tests: new game, pause, resume, crash, wait for an enemy. */
final class RoadPlay {
    private RoadPlay() {}

    static boolean on(int node) {
        return GameCanvas.state == 2 && GameEngine.getCurrentNode() == node;
    }

    /** Back to the main menu from play, the pause menu or a screen that leaves with the right soft key. */
    static void toMenu() {
        for (int i = 0; i < 10 && !on(2); i++) {
            if (on(16)) {
                Host.choose(27);
            } else {
                Host.tap(Host.SOFT_RIGHT);
            }
        }
        Host.waitFor("the main menu", new Callable() {
            public Object call() { return Boolean.valueOf(on(2)); }
        });
    }

    /** New game from the main menu; returns once the car drives (state 4) and the bonus time is open. */
    static Drill newGame() {
        toMenu();
        Host.choose(12);
        Host.waitFor("round 1 in play", new Callable() {
            public Object call() {
                return Boolean.valueOf(GameCanvas.state == 3 && GameState.player.state == 4 && GameState.bonusActive);
            }
        });
        return GameState.player;
    }

    static void pause() {
        Host.tap(Host.SOFT_RIGHT);
        Host.waitFor("the pause menu", new Callable() {
            public Object call() { return Boolean.valueOf(on(16)); }
        });
    }

    static void resume() {
        Host.choose(9);
        waitState(3);
    }

    static void waitState(final int state) {
        Host.waitFor("game state " + state, new Callable() {
            public Object call() { return Boolean.valueOf(GameCanvas.state == state); }
        });
    }

    /** Ends the bonus time early (it would take 10 s): its clock is moved back by 11 s. */
    static void endBonus() {
        GameState.startTimeMillis -= 11000L;
        Host.waitFor("the bonus time over", new Callable() {
            public Object call() { return Boolean.valueOf(!GameState.bonusActive && GameState.bonusTime == 0L); }
        });
    }

    /** Holds the up key until the condition holds. */
    static void driveUntil(String what, Callable condition, long millis) {
        GameMidlet.gameCanvas.keyPressed(Host.UP);
        try {
            Host.waitFor(what, condition, millis);
        } finally {
            GameMidlet.gameCanvas.keyReleased(Host.UP);
        }
    }

    /** Drives forward while steering with the given key until the car leaves the driving state. */
    static void steerOff(int key) {
        GameMidlet.gameCanvas.keyPressed(Host.UP);
        GameMidlet.gameCanvas.keyPressed(key);
        try {
            Host.waitFor("a crash off the track", new Callable() {
                public Object call() { return Boolean.valueOf(GameState.player.state != 4); }
            }, 5000);
        } finally {
            GameMidlet.gameCanvas.keyReleased(key);
            GameMidlet.gameCanvas.keyReleased(Host.UP);
        }
    }

    /** Waits for the first enemy car of the round. */
    static GameObject enemy() {
        final GameObject[] found = new GameObject[1];
        Host.waitFor("an enemy car", new Callable() {
            public Object call() {
                for (int i = 1; i < GameState.objectCount; i++) {
                    GameObject o = GameState.objects[i];
                    if (o != null && o.kind >= 12 && o.kind <= 15 && o.state != 5 && o.active) {
                        found[0] = o;
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
        return found[0];
    }
}
