package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The suite's MIDlet: splash, the sound question answered "on", then the title and main menu. */
public class SplashSoundOnTest {
    @Test
    public void leftSoftKeyStartsTheGameWithSound() {
        Host.boot("com.dp.cmcc.CMCCMidlet");
        assertEquals(240, Host.current().getWidth());
        assertEquals(320, Host.current().getHeight());
        Host.waitFor("the sound question", new Callable() {
            public Object call() { return Boolean.valueOf(Host.current() instanceof SplashCanvas); }
        });
        Host.sleep(2500);
        ((SplashCanvas) Host.current()).keyPressed(Host.SOFT_LEFT);
        Host.waitFor("the game canvas", new Callable() {
            public Object call() { return Boolean.valueOf(Host.current() == GameMidlet.gameCanvas && GameMidlet.gameCanvas != null); }
        }, 20000);
        Host.toMainMenu();
        assertTrue(GameCanvas.soundManager.enabled);
    }
}
