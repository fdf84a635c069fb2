package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;

import org.junit.jupiter.api.Test;

class AppDataLocatorTest {
    @Test
    void dataDirIsLumenAppdataInTheHomeFolder() {
        assertEquals(new File(System.getProperty("user.home"), ".lumen-appdata"),
                AppDataLocator.getDataDir(t -> fail(t)));
    }
}
