/*
 * Writes the window preferences file byte by byte and checks WindowPreferences.read against it:
 * version 1 with the expected magic number gives back each field, while another version or magic
 * gives null. ApplicationTest reuses write to place a file before the program starts.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowPreferencesTest {
    /** The file as WindowPreferences.read takes it: version, screens, screen size, window size, place, magic. */
    static void write(File file, int version, int screens, int maxWidth, int maxHeight, int width, int height,
                      int x, int y, long magic) throws IOException {
        // Big-endian, 30 bytes in all: version and screen count one byte each, screen size two
        // ints, window size two shorts, place two ints and the magic a long.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(version);
        out.writeByte(screens);
        out.writeInt(maxWidth);
        out.writeInt(maxHeight);
        out.writeShort(width);
        out.writeShort(height);
        out.writeInt(x);
        out.writeInt(y);
        out.writeLong(magic);
        // Parent folders are made so the file can be written into a fresh data folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes.toByteArray());
    }

    @Test
    void readsAValidFileAndRefusesAWrongVersionOrMagicNumber(@TempDir Path dir) throws IOException {
        File file = dir.resolve("window-pref.dat").toFile();
        write(file, 1, 2, 1920, 1080, 800, 600, 10, 20, 6754430422640391673L);
        WindowPreferences prefs = WindowPreferences.read(file);
        assertEquals(10, prefs.locationX);
        assertEquals(20, prefs.locationY);
        assertEquals(800, prefs.width);
        assertEquals(600, prefs.height);
        assertEquals(1920, prefs.maxScreenWidth);
        assertEquals(1080, prefs.maxScreenHeight);
        assertEquals(2, prefs.screenCount);
        // Only the version byte differs, 2 instead of 1.
        write(file, 2, 2, 1920, 1080, 800, 600, 10, 20, 6754430422640391673L);
        assertNull(WindowPreferences.read(file));
        // Only the magic number differs here.
        write(file, 1, 2, 1920, 1080, 800, 600, 10, 20, 42L);
        assertNull(WindowPreferences.read(file));
    }
}
