/*
 * Holds saved window geometry together with the display setup it was recorded on, read from a
 * fixed binary layout. The no-argument constructor gives an invalid default that Application
 * answers by centring the window.
 */
package local.loader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

public final class WindowPreferences {
    final int locationX;
    final int locationY;
    final int width;
    final int height;
    final int maxScreenWidth;
    final int maxScreenHeight;
    final int screenCount;

    private WindowPreferences(int x, int y, int width, int height, int maxWidth, int maxHeight, int screenCount) {
        this.locationX = x;
        this.locationY = y;
        this.width = width;
        this.height = height;
        this.maxScreenWidth = maxWidth;
        this.maxScreenHeight = maxHeight;
        this.screenCount = screenCount;
    }

    /**
     * Layout: a version byte that must be 1, an unsigned screen-count byte, two ints for the
     * maximum window bounds, two unsigned shorts for width and height, two ints for x and y, then
     * a long check value. Any mismatch, read failure or out-of-range value gives null.
     */
    static WindowPreferences read(File file) {
        try {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            if (inputStream.readByte() != 1) {
                return null;
            }
            int screenCount = inputStream.readByte() & 0xFF;
            int maxWidth = inputStream.readInt();
            int maxHeight = inputStream.readInt();
            // Masking keeps the sizes unsigned, so a stored 0xFFFF reads as 65535 instead of -1.
            int width = inputStream.readShort() & 0xFFFF;
            int height = inputStream.readShort() & 0xFFFF;
            int x = inputStream.readInt();
            int y = inputStream.readInt();
            long magic = inputStream.readLong();
            if (magic != 6754430422640391673L) {
                return null;
            }
            if (x < 0) return null;
            if (y < 0) return null;
            if (width <= 0) return null;
            if (height <= 0) return null;
            if (maxWidth <= 0) return null;
            if (maxHeight <= 0) return null;
            if (screenCount <= 0) return null;
            return new WindowPreferences(x, y, width, height, maxWidth, maxHeight, screenCount);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * A negative location and zero sizes fail Application's validity test, so this instance always
     * leads to centring.
     */
    WindowPreferences() {
        this(-1, -1, 0, 0, 0, 0, 0);
    }
}
