package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The suite's MIDlet: splash, the sound question answered "on", then the title and main menu. */
public class SplashSoundOnTest {
    @Test
    public void leftSoftKeyStartsTheGameWithSound() {
        Host.answerSoundQuestion(Host.SOFT_LEFT);
        assertTrue(GameCanvas.soundManager.enabled);
        assertEquals(0, Host.settings()[0]);
    }
}
