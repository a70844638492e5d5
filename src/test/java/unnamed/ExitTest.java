package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Exit game asks "Exit the game?"; Yes ends the game loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitGameYesEndsTheProgram() {
        Host.bootToMenu();
        Host.choose(20);                                // Exit game
        Host.waitFor("the exit question", new Callable() {
            public Object call() { return Boolean.valueOf(GameEngine.getCurrentNode() == 3); }
        }, 5000);
        assertEquals(0, GameEngine.getSelectedIndex()); // Yes
        Host.tap(Host.FIRE);
        Host.waitFor("the program to end", new Callable() {
            public Object call() { return Boolean.valueOf(GameMidlet.instance == null); }
        }, 5000);
        assertEquals(7, GameCanvas.state);
    }
}
