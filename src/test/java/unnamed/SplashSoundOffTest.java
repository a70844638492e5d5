package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The suite's MIDlet: the sound question answered "off" reaches the game. */
public class SplashSoundOffTest {
    @Test
    public void rightSoftKeyStartsTheGameWithoutSound() {
        Host.answerSoundQuestion(Host.SOFT_RIGHT);
        assertFalse(GameCanvas.soundManager.enabled);
        assertEquals(1, Host.settings()[0]);
    }
}
