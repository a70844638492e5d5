package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings are record 0: the vibration choice made in the options survives a restart of the
 * program. Each run is a JVM of its own with a file record store under its own home folder.
 */
public class SettingsRestartTest {
    /** One run of the program: opens the options, toggles vibration if asked, prints line 26. */
    public static void main(String[] args) {
        Host.boot("unnamed.GameMidlet", "file");
        Host.toMainMenu();
        Host.choose(13);
        if (args[0].equals("toggle")) {
            Host.choose(26);
            // leaving the options saves record 0
            Host.tap(Host.SOFT_RIGHT);
            Host.choose(13);
        }
        System.out.println("LINE26=" + ResourceStore.getLine(26));
        System.exit(0);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void vibrationChoiceSurvivesRestart() throws Exception {
        File home = folder.newFolder();
        assertEquals("Vibration: On", run(home, "read"));
        assertEquals("Vibration: Off", run(home, "toggle"));
        assertEquals("Vibration: Off", run(home, "read"));
    }

    private static String run(File home, String what) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Djava.awt.headless=true", "-Duser.home=" + home, SettingsRestartTest.class.getName(), what)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String result = null;
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("LINE26=")) {
                result = line.substring(7);
            }
        }
        p.waitFor();
        return result;
    }
}
