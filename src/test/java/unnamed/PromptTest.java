package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The two prompts of the main menu: Game channel shows the stored prompt, whose cancel key returns
 * to the game; More games shows a new prompt, whose right soft key (exit) ends the program. The
 * confirm key (-6) is never pressed: it asks the platform to open a web page.
 */
public class PromptTest {
    @Test
    public void gameChannelReturnsAndMoreGamesExits() {
        Host.bootToMenu();
        final GameMidlet midlet = GameMidlet.instance;
        Host.choose(19);                                // Game channel
        waitForCurrent(midlet.menuScreen);
        midlet.menuScreen.keyPressed(Host.SOFT_RIGHT);  // cancel
        waitForCurrent(GameMidlet.gameCanvas);
        assertEquals(8, GameEngine.getSelectedIndex());
        Host.tap(Host.DOWN);                            // the game runs again: keys move the selection
        Host.waitFor("the selection to move", new Callable() {
            public Object call() { return Boolean.valueOf(GameEngine.getSelectedIndex() == 9); }
        }, 5000);

        Host.choose(18);                                // More games
        Host.waitFor("a new prompt", new Callable() {
            public Object call() {
                Displayable d = Host.current();
                return Boolean.valueOf(d instanceof ExitPromptCanvas && d != midlet.menuScreen);
            }
        }, 5000);
        ((ExitPromptCanvas) Host.current()).keyPressed(Host.SOFT_RIGHT); // exit
        Host.waitFor("the program to end", new Callable() {
            public Object call() { return Boolean.valueOf(GameMidlet.instance == null); }
        }, 5000);
    }

    static void waitForCurrent(final Displayable d) {
        Host.waitFor("the current screen to be " + d, new Callable() {
            public Object call() { return Boolean.valueOf(Host.current() == d); }
        }, 5000);
    }
}
