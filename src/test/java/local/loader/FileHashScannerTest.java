/*
 * Runs FileHashMonitor's scanner synchronously on a temporary root and checks the state map it
 * fills. Only regular files directly in root/data get an fh: entry, next to fh-mode and fh-state,
 * and fh-state tells apart a missing data folder, an empty one and a data path that is a plain
 * file.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHashScannerTest {
    private static Map scan(Path root) {
        FileHashMonitor monitor = new FileHashMonitor(HashAlgorithm.firstAvailable(), root.toFile());
        // run is called directly, not on a thread, so hashStates is complete when it is returned.
        monitor.scanner.run();
        return monitor.hashStates;
    }

    @Test
    void hashesTheFilesDirectlyInTheDataFolder(@TempDir Path root) throws IOException {
        Path data = root.resolve("data");
        Files.createDirectories(data.resolve("sub"));
        Files.writeString(data.resolve("a.txt"), "alpha");
        Files.writeString(data.resolve("sub").resolve("b.txt"), "beta");
        Map states = scan(root);
        // b.txt in the subfolder gets no entry; the value for a.txt must equal
        // HashAlgorithm.hashFile with the same algorithm, and fh-mode must read SHA-1, which the
        // test expects firstAvailable to pick.
        assertEquals(Map.of("fh-mode", "SHA-1", "fh-state", "complete",
                "fh:a.txt", HashAlgorithm.hashFile(null, 0, data.resolve("a.txt").toFile(), HashAlgorithm.firstAvailable())), states);
    }

    @Test
    void statesForNoDataFolderAnEmptyOneAndAFile(@TempDir Path root) throws IOException {
        assertEquals("nostore", scan(root).get("fh-state"));
        File data = Files.createDirectory(root.resolve("data")).toFile();
        assertEquals("nofiles", scan(root).get("fh-state"));
        // The folder is empty, so delete succeeds and a plain file can take its name.
        data.delete();
        Files.writeString(data.toPath(), "not a folder");
        assertEquals("nodir", scan(root).get("fh-state"));
    }
}
