/*
 * Downloads one file with retries, optional digest verification and progress reporting, and
 * returns any failure instead of throwing it. Each attempt streams from the URL currently selected
 * in a SourceURL into a temporary .part file while feeding a digest. A rejected attempt moves the
 * SourceURL on to its next URL. Only an accepted download is copied over the target file, after
 * which the panel shows 100.
 */
package local.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class FileDownloader {
    private final ProgressPanel progressPanel;
    final ConfigLoader connector;
    int attempts = 0;

    public FileDownloader(ConfigLoader connector, ProgressPanel progressPanel){
        this.connector=connector;
        this.progressPanel=progressPanel;
    }

    /**
     * Returns null on success or the Throwable that ended the work. Without hashAlgorithm or
     * shouldBe, the first complete download is accepted unchecked; otherwise shouldBe must equal
     * the hex string that HashAlgorithm.toHex produces.
     */
    public final Throwable download(String title, String progressString, String finishString, HashAlgorithm hashAlgorithm, String shouldBe, File file, final SourceURL source, Runnable beforeDownload){
        if (source == null) return new IllegalStateException("download url was unknown, unable to update");
        MessageDigest messageDigest = null;
        System.out.println(progressString+" consistency check: "+shouldBe+" digest algorithm: "+(hashAlgorithm==null?"none":hashAlgorithm.algorithm));
        progressPanel.setProgress(title,1);
        // Any Exception from the hook is caught and ignored, so the download still goes ahead.
        if (beforeDownload != null)  try {
            beforeDownload.run();
        } catch (Exception e){
        }
        final File part;
        try {
            part = Files.createTempFile(file.getName(), ".part").toFile();
            // Also registered for deletion at exit, since only the copy step below deletes it
            // explicitly.
            part.deleteOnExit();
        } catch (IOException e) {
            return e;
        }
        do {
            URLConnection connection;
            // Each attempt goes to the URL currently selected in source. It is written to a temporary
            // file, which is copied over the target file only once the download is accepted.
            try (InputStream is = (connection = connector.connect(source, 0)).getInputStream()) {
                messageDigest = hashAlgorithm == null ? null : MessageDigest.getInstance(hashAlgorithm.algorithm);
                //Retrieve size to calculate percent.
                int size = connection.getContentLength();
                int len, read = 0;
                byte[] buf = new byte[4096];
                try (var fos = new FileOutputStream(part)) {
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        if (messageDigest != null) messageDigest.update(buf,0,len);
                        read += len;
                        // Scaled to 0–99 so that 100 is shown only after the copy succeeds; for
                        // example, 2048 of 4096 bytes gives 49. An unknown length, where
                        // getContentLength returns -1, shows 0.
                        int percent = size > 0 ? (int) ((double) read / size * 99.0) : 0;
                        progressPanel.setProgress(progressString + " " + percent + "%", percent);
                    }
                }
                if (shouldBe==null||messageDigest==null) break;
                String hash = HashAlgorithm.toHex(messageDigest);
                if (shouldBe.equals(hash)){
                    System.out.println("Download wasn't corrupted, updating...");
                    break;
                }

                System.out.println("Mismatch hashes: "+shouldBe+" != "+hash+" source: "+source);
                connector.reportError("update hash mismatch "+shouldBe+" != "+hash+" source: "+source, null);
                // hasAttemptsLeft also advances source to its next URL; for a fresh SourceURL with
                // two URLs, this allows four attempts before the list has wrapped twice.
                if(!source.hasAttemptsLeft()) return new IllegalStateException("Unable to update, consistency check failed: "+shouldBe+" != "+hash);
            } catch (Throwable e) {
                e.printStackTrace();
                if (!source.hasAttemptsLeft()) return e;
            }
        } while (true);
        // Runs only after the loop has accepted a download, so a failed or mismatched attempt
        // never touches the target file.
        try (var fos = new FileOutputStream(file)) {
            Files.copy(part.toPath(), fos);
        } catch (IOException e) {
            return e;
        } finally {
            part.delete();
        }
        progressPanel.setProgress(finishString,100);
        return null;
    }
}
