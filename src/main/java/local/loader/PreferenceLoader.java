/*
 * Runs as a background thread that reads saved window geometry from preferences/window-pref.dat in
 * the data directory and hands one WindowPreferences to the queue. It uses the invalid default
 * instance when the file is missing or cannot be read. Directory errors go to a handler that
 * ignores them.
 */
package local.loader;

import java.io.File;
import java.util.concurrent.BlockingQueue;

final class PreferenceLoader extends Thread {
    private BlockingQueue queue;

    PreferenceLoader(String name, BlockingQueue queue) {
        super(name);
        this.queue = queue;
    }

    @Override
    public final void run() {
        WindowPreferences prefs = new WindowPreferences();
        try {
            WindowPreferences windowPreferences;
            SilentErrorHandler errorHandler = new SilentErrorHandler(this);
            File dataDir = AppDataLocator.getDataDir(errorHandler);
            File preferencesDir = new File(dataDir, "preferences");
            File preferenceFile = new File(preferencesDir, "window-pref.dat");
            if (preferenceFile.exists() && (windowPreferences = WindowPreferences.read(preferenceFile)) != null) {
                prefs = windowPreferences;
            }
        }
        finally {
            // Offering in finally means the waiting main thread receives a value even when
            // locating or reading the file throws.
            this.queue.offer(prefs);
        }
    }
}
