/*
 * Holds a map of file-hash state shared with the scanner thread that fills it, plus the hashing
 * routine that the scanner calls.
 */
package local.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

public final class FileHashMonitor {
    final FileHashScanner scanner;
    final ConcurrentHashMap hashStates = new ConcurrentHashMap<>();

    FileHashMonitor(HashAlgorithm algorithm, File rootDir) {
        hashStates.put("fh-mode", algorithm==null?"null":algorithm.algorithm);
        if (algorithm==null) hashStates.put("fh-state","noprovider");
        // The scanner is created here but not started; with no algorithm there is no scanner at
        // all.
        scanner = (algorithm==null)?null:new FileHashScanner(hashStates, rootDir, algorithm);
    }
    /**
     * Resets md first, so one digest and buffer can be reused for many files on a single thread.
     */
    public static String hashFile(File file, MessageDigest md, byte[] buf) throws IOException {
        md.reset();
        try (InputStream is = Files.newInputStream(file.toPath())) {
            int len;
            while ((len = is.read(buf))!=-1){
                md.update(buf, 0, len);
            }
        }
        return HashAlgorithm.toHex(md);
    }
}
