/*
 * Replaces the running loader jar with a newer build when the configuration advertises a higher
 * version, then starts the updated program and exits the JVM. The constructor derives a download
 * source from the v and b:u entries; checkForUpdate checks the version and the jar location, runs
 * FileDownloader with a dialog callback, and after a successful download relaunches either a
 * client executable next to the client.cache-store path or the jar itself with a Java binary.
 */
package local.loader;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

public class LoaderUpdater {
    private final FileDownloader downloader;
    private final Map config;
    private final SourceURL source;

    public LoaderUpdater(final ConfigLoader configLoader, final Map config,
                         final ProgressPanel progressPanel) {
        this.downloader = new FileDownloader(configLoader, progressPanel);
        this.config = config;
        // The source is null when config has no v entry, which makes checkForUpdate skip the
        // update.
        this.source = ConfigLoader.createSource(config, ConfigLoader.buildFileUrl("client", (String) config.get("v")));
    }

    /**
     * Each failed check returns quietly; only a successful download reaches the relaunch and the
     * JVM exit.
     */
    public final void checkForUpdate(final HashAlgorithm algorithm, final MessageDialog messageDialog) throws SocketTimeoutException {
        if (source == null) {
            System.out.println("Loader update source is unknown, skipping update.");
            return;
        }
        final String version;
        // v must parse as an integer, otherwise NumberFormatException reaches the caller; e.g.
        // with a build version of 9.0 and v "10", 9.0 >= 10 is false so the update goes ahead,
        // while v "9" stops here.
        if ((version = (String) config.get("v")) == null || Version.BUILD_VERSION >= Integer.parseInt(version)) {
            System.out.println("Loader versions: 9.0 -> " + version);
            return;
        }
        // The code source location is the jar on disk when running from a jar, and a directory
        // when running from unpacked classes, which the next checks reject.
        final File jar = locateJarFile();
        System.out.println("Located jar file to update: " + jar);
        if (jar == null)
            return;
        if (jar.isDirectory()) {
            System.out.println("Incorrect update location, jar file was detected as directory.");
            return;
        }
        if (!jar.canWrite()) {
            System.out.println("Incorrect update location, unable to apply update.");
            return;
        }
        if (!jar.exists()) {
            System.out.println("Incorrect update location, jar file doesn't exist");
            return;
        }
        System.out.println("Starting to update loader from " + 9.0 + " to " + version);
        final Throwable cause;
        // A non-null result means the download failed, so no relaunch or exit happens and the
        // current loader keeps running; the dialog callback is handed to the downloader.
        if ((cause = downloader.download("Retrieving loader code...", "Applying loader updates...",
                "Loader successfully updated.", algorithm, (String) config.get("c"), jar, source,
                () -> messageDialog.showSimpleMessage(MessageType.INFORMATION_MESSAGE, "Updater - New Version Detected",
                        "A new version of the loader has been found. Click OK to initiate the update."))) !=
                null) {
            System.out.println("Unable to update loader: " + ConfigLoader.stackTraceOf(cause));
            return;
        }
        try {
            final String cacheStore;
            // With client.cache-store set, the first existing client executable in that path's
            // parent directory is started, using .exe names on Windows; if none exists, nothing is
            // started before the exit.
            if ((cacheStore = System.getProperty("client.cache-store")) != null) {
                final Path executableParent;
                if ((executableParent = Paths.get(cacheStore).getParent()) != null) {
                    final boolean windows = AppDataLocator.isWindows();
                    final String[] candidates = new String[]{
                            "Impact Client" + (windows ? ".exe" : ""),
                            "Impact 32Bit Client" + (windows ? ".exe" : "")
                    };
                    Path executablePath = null;
                    for (String name : candidates) {
                        final Path possiblePath;
                        if (Files.exists(possiblePath = executableParent.resolve(name))) {
                            executablePath = possiblePath;
                            break;
                        }
                    }
                    if (executablePath != null) {
                        new ProcessBuilder(Arrays.asList(toPathString(executablePath.toAbsolutePath()))).start();
                    }
                }
            } else {
                final String javapath;
                Path javapathPath;
                final String java;
                // Picks java.home's bin/java (java.exe on Windows) as an absolute path, or null
                // when java.home is unset, missing or lacks that binary, in which case plain java
                // is resolved from the PATH.
                if ((java = (javapath = System.getProperty("java.home")) == null ? null : (!Files.exists(javapathPath = Paths.get(javapath)) ? null : (!Files.exists(javapathPath = (AppDataLocator.isWindows() ? javapathPath.resolve(Paths.get("bin", "java.exe")) : javapathPath.resolve(Paths.get("bin", "java")))) ? null : javapathPath.toAbsolutePath().toString()))) == null) {
                    new ProcessBuilder(Arrays.asList("java", "-jar", toPathString(jar.toPath().toAbsolutePath()))).start();
                } else {
                    new ProcessBuilder(Arrays.asList(java, "-jar", toPathString(jar.toPath().toAbsolutePath()))).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exits with status 0 whether or not the relaunch started.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Returns path.toString() on every platform.
     */
    private static String toPathString(final Path path) {
        if (AppDataLocator.isWindows())
            return path.toString();
        return path.toString();
    }

    /**
     * Returns null only when the location cannot be converted to a URI.
     */
    private static File locateJarFile() {
        try {
            return new File(LoaderUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
