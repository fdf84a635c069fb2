/*
 * Downloads, checks and creates the client bundle. The constructor reads the bundle version "c_v"
 * and the expected hash "c_c" from the properties and builds the download source. loadClient then
 * loops: it hashes any existing codebase<version>.dat, downloads the file again through
 * FileDownloader when it is missing, when the hash differs or when earlier errors were recorded,
 * and loads the main class from the file with a new URLClassLoader. The created instance is kept
 * in client, so a later call returns true at once.
 */
package local.loader;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class ClientLoader {
    private final ProgressPanel progressPanel;
    private final FileDownloader downloader;
    /**
     * Counts failed class-loading attempts across loop passes and calls; loadClient returns false
     * on the twelfth failure.
     */
    private int retryCount = 0;
    /**
     * The created client instance, read by Application after a successful loadClient; non-null
     * means loading has finished.
     */
    Object client;
    private final Map properties;
    private final SourceURL source;
    private final HashAlgorithm hashAlgorithm;
    private final String clientCode;
    private final ConfigLoader reporter;

    public ClientLoader(ConfigLoader reporter, Map properties, HashAlgorithm algorithm, ProgressPanel progressPanel) {
        this.progressPanel = progressPanel;
        this.downloader = new FileDownloader(reporter, progressPanel);
        this.reporter = reporter;
        this.properties = properties;
        String clientUrl = ConfigLoader.buildFileUrl("client-release", (String) properties.get("c_v"));
        this.source = ConfigLoader.createSource(properties, clientUrl);
        this.hashAlgorithm = algorithm;
        this.clientCode = (String) properties.get("c_c");
    }

    public final boolean loadClient(Frame frame, File dataDir, List errorList) {
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        String bundleVersion = (String) properties.get("c_v");
        String bundleName = "codebase" + bundleVersion + ".dat";
        File bundleFile = new File(dataDir, bundleName);
        // The main class comes from "b:m" when present, with a default name otherwise.
        String mainClassName = (String) properties.getOrDefault("b:m", "local.embed.Application");
        if (client != null) {
            return true;
        }
        // A non-empty error list marks a repeat attempt, which also forces a fresh download below.
        if (!errorList.isEmpty()) {
            progressPanel.setProgress("Retrying client setup...", 1);
        } else {
            progressPanel.setProgress("Initializing client setup...", 1);
        }
        try {
            while (true) {
                // The bundle is up to date when its hash matches the expected one
                boolean upToDate;
                if (bundleFile.exists()) {
                    // Without an expected hash or an algorithm, an existing file is accepted
                    // unchecked.
                    if (clientCode != null && hashAlgorithm != null) {
                        String fileHash;
                        // Null means the file could not be read and forces a download; once the
                        // shared downloader attempts counter is already above 2, the loop ends
                        // with an IllegalStateException, which the outer catch records.
                        if ((fileHash = HashAlgorithm.hashFile(downloader.connector, downloader.attempts, bundleFile, hashAlgorithm)) == null) {
                            if (downloader.attempts++ > 2) {
                                throw new IllegalStateException("An error has occurred. This can happen when you launch multiple clients at once whilst its updating. Please restart your client.");
                            }
                            upToDate = false;
                        } else {
                            upToDate = clientCode.equals(fileHash);
                        }
                    } else {
                        upToDate = true;
                    }
                } else {
                    upToDate = false;
                }
                System.out.println(Version.BUILD_VERSION + " - Path: " + bundleFile + " redownload: " + (!upToDate || !errorList.isEmpty()));
                // A non-null result from download is the failure cause; it is reported, its stack
                // trace is recorded and loading stops without trying the class.
                if (!upToDate || !errorList.isEmpty()) {
                    Throwable downloadError;
                    if ((downloadError = downloader.download("Fetching client code...", "Downloading client components...", "Client setup successfully completed.", hashAlgorithm, clientCode, bundleFile, source, null)) != null) {
                        reporter.reportError("client-update", downloadError);
                        errorList.add(ConfigLoader.stackTraceOf(downloadError));
                        return false;
                    }
                }
                URLClassLoader urlClassLoader = null;
                try {
                    URL[] urlArray = new URL[]{bundleFile.toURI().toURL()};
                    // Each pass creates a new class loader over the bundle, so a file downloaded
                    // again is read afresh.
                    urlClassLoader = new URLClassLoader(urlArray);
                    Class clazz = urlClassLoader.loadClass(mainClassName);
                    // The client class needs a public constructor taking (Frame, Map, Path); it
                    // receives the launcher frame, the shared properties and the data directory.
                    Constructor ctor = clazz.getConstructor(Frame.class, Map.class, Path.class);
                    client = ctor.newInstance(frame, properties, dataDir.toPath());
                    return true;
                }
                catch (Throwable t) {
                    // On failure the loader is closed and the error is reported and recorded, then
                    // the loop repeats; errorList is now non-empty, so the next pass downloads the
                    // bundle again.
                    if (urlClassLoader != null) urlClassLoader.close();
                    reporter.reportError("client-init", t);
                    t.printStackTrace();
                    errorList.add(ConfigLoader.stackTraceOf(t));
                    if (retryCount++ > 10) return false;
                }
            }
        }
        catch (Throwable e) {
            // Anything thrown outside the class-loading step, such as the IllegalStateException
            // above, ends the attempt with its stack trace recorded.
            reporter.reportError("client-init", e);
            e.printStackTrace();
            errorList.add(ConfigLoader.stackTraceOf(e));
            return false;
        }
    }
}
