/*
 * Background thread that hashes each regular file directly inside rootDir/data and publishes the
 * hex digests into a map shared with FileHashMonitor. It always finishes by setting an fh-state
 * value that records the outcome.
 */
package local.loader;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FileHashScanner extends Thread {
    private final File dataDir;
    private final Map states;
    private final MessageDigest digest;

    public FileHashScanner(Map states, File rootDir, HashAlgorithm algorithm) {
        this.states = states;
        this.dataDir = new File(rootDir, "data");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm.algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm leaves digest null; a later hashFile call then throws, and run
            // records an err state.
            digest = null;
        }
        this.digest = digest;
    }

    @Override
    public final void run() {
        try {
            if (!dataDir.exists()) {
                states.put("fh-state", "nostore");
                return;
            }
            if (!dataDir.isDirectory()) {
                states.put("fh-state", "nodir");
                return;
            }

            byte[] buf = new byte[8192];

            List<String[]> result = new ArrayList<>();

            var files = dataDir.listFiles();
            // listFiles returns null on an I/O error, which falls through to the nofiles state;
            // subdirectories are skipped rather than descended into.
            if (files != null) for (File file : files) {
                if (file.isDirectory()) continue;
                String name = file.getName();
                String data = FileHashMonitor.hashFile(file, digest, buf);
                result.add(new String[]{name, data});
            }
            if (result.isEmpty()) {
                states.put("fh-state", "nofiles");
                return;
            }
            // Entries are written only after every file has been hashed, so an exception partway
            // through leaves no fh: keys, just the err state.
            for (String[] e : result) this.states.put("fh:" + e[0], e[1]);
            states.put("fh-state", "complete");
        } catch (Exception e) {
            states.put("fh-state", "err - " + e.getMessage());
        }
    }
}
