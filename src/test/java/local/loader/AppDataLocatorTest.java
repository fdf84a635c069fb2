/*
 * Checks where AppDataLocator.getDataDir puts the data folder: by default a fixed hidden folder
 * under user.home, and on Windows under the folder named by client.cache-store when that property
 * is set. Both calls pass a callback that fails the test with whatever it is given, so any error
 * it reports breaks the test.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppDataLocatorTest {
    @Test
    void dataDirIsLumenAppdataInTheHomeFolder() {
        assertEquals(new File(System.getProperty("user.home"), ".lumen-appdata"),
                AppDataLocator.getDataDir(t -> fail(t)));
    }

    @Test
    void onWindowsTheCacheStoreComesFirst(@TempDir Path store) {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("client.cache-store", store.toString());
        try {
            assertEquals(store.resolve("appdata").toFile(), AppDataLocator.getDataDir(t -> fail(t)));
        } finally {
            System.setProperty("os.name", os);
            System.clearProperty("client.cache-store");
        }
    }
}
