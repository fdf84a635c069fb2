/*
 * Starts Application.main on its own thread with a saved window place, no reachable mirror and
 * loader.check-errors set, then polls for the windows that appear. It checks that the frame takes
 * the saved bounds, carries five icons and holds a progress panel, and that the connection error
 * went both to a dialog and to startup-errors.log in the data folder.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApplicationTest {
    @Test
    void startsAtTheSavedPlaceAndWithNoMirrorLogsTheErrorsAndSaysSo() throws Exception {
        File dataDir = new File(System.getProperty("user.home"), ".lumen-appdata");
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The saved screen size is this machine's maximum window bounds and the screen count is 1,
        // so the test expects the stored 800x600 at (10, 20) back unchanged; the last number is
        // the magic value WindowPreferences.read accepts.
        WindowPreferencesTest.write(new File(dataDir, "preferences/window-pref.dat"), 1, 1, screen.width, screen.height,
                800, 600, 10, 20, 6754430422640391673L);
        System.setProperty("loader.check-errors", "true");
        // Application.main runs on its own thread so this one stays free to poll for its windows.
        Thread main = new Thread(() -> {
            try {
                Application.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.start();
        Window dialog = Fixtures.awaitWindow("Error - Unable to Connect to Website");
        Frame frame = (Frame) Fixtures.awaitWindow("Lumen");
        assertEquals(new Rectangle(10, 20, 800, 600), frame.getBounds());
        assertEquals(5, frame.getIconImages().size());
        // The panel is found by type among the frame's direct components only; 765 is the width
        // the test expects it to have.
        assertEquals(765, Arrays.stream(frame.getComponents()).filter(c -> c instanceof ProgressPanel).findFirst().get().getWidth());
        assertTrue(Files.readString(new File(dataDir, "startup-errors.log").toPath()).contains("Unable to connect"));
        dialog.dispose();
        // join waits at most ten seconds and does not fail if the thread is still running.
        main.join(10000);
        System.clearProperty("loader.check-errors");
    }
}
