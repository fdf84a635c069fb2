package local.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

// Locates the application data directory
public final class AppDataLocator {

    // Custom directory name based on build type
    private static final String dataDirName = ".lumen-appdata" + (Channel.BETA == BuildConfig.buildType ? "-beta" : "");
    private static final String dataDirLabel = "Lumen" + (Channel.BETA == BuildConfig.buildType ? " Beta" : "") + " AppData";

    // Resolve and return the application data directory
    static File getDataDir(ErrorHandler error) {
        File dataDir;

        // Try to get a user-preferred data directory
        if (BuildConfig.buildType != Channel.LIVE && (dataDir = preferredDataDir()) != null) {
            return dataDir;
        }

        // Get user home directory
        String userHome = getSystemProperty("user.home");
        try {
            // Get OS name
            String os;
            if ((os = System.getProperty("os.name")) != null && userHome != null &&
                os.toLowerCase(Locale.ENGLISH).startsWith("windows")) {
                // Resolve Windows-specific directory
                return resolveWindowsDir(userHome, error);
            }
        } catch (Throwable t) {
            error.err(t); // Report any issues
        }

        // Fallback to home directory or current directory
        return appendDataDirName(new File(userHome == null ? "./" : userHome));
    }

    // Check for a user-defined preferred data directory
    private static File preferredDataDir() {
        try {
            // Retrieve preferred directory from system property
            String prefFolder;
            if ((prefFolder = getSystemProperty("client.preferDataDir")) == null) {
                return null;
            }

            // Check if the directory exists and is writable
            File prefDir = new File(prefFolder);
            if (!isWritableDir(prefDir.toPath())) {
                return null;
            }

            // Return the preferred directory
            return prefDir;
        } catch (Throwable t) {
            return null;
        }
    }

    // Retrieve a system property, return null if it is inaccessible
    public static String getSystemProperty(String propertyName) {
        try {
            return System.getProperty(propertyName);
        } catch (Throwable t) {
            // Return null if the property is inaccessible
            return null;
        }
    }

    // Check if system properties indicate a Windows OS
    public static boolean isWindows() {
        String os;
        if ((os = System.getProperty("os.name")) != null) {
            // Check if OS starts with "windows"
            return os.toLowerCase(Locale.ENGLISH).startsWith("windows");
        }
        return false; // Default to false if OS is unknown
    }

    // Resolve the Windows-specific data directory
    private static File resolveWindowsDir(String userHome, ErrorHandler error) {
        try {
            // Check for custom cache store
            String cacheStore;
            if ((cacheStore = getSystemProperty("client.cache-store")) != null && !cacheStore.isEmpty()) {
                File customDir = ensureDir(new File(cacheStore), "appdata", error);
                if (customDir != null) {
                    return customDir;
                }
            }
        } catch (Throwable t) {
            error.err(t);
        }

        try {
            // Check environment variable APPDATA
            String appDataPath;
            if ((appDataPath = System.getenv("APPDATA")) != null && !appDataPath.isEmpty()) {
                File appDataDir = ensureDir(new File(appDataPath), dataDirLabel, error);
                if (appDataDir != null) {
                    return appDataDir;
                }
            }
        } catch (Throwable t) {
            error.err(t);
        }

        try {
            // Fallback to user home directory
            File homeDataDir;
            if (userHome != null && (homeDataDir = ensureDir(new File(userHome), dataDirName, error)) != null) {
                return homeDataDir;
            }
        } catch (Throwable t) {
            error.err(t);
        }

        // Final fallback
        return appendDataDirName(new File("./"));
    }

    // Ensure the directory exists and is writable
    private static File ensureDir(File baseDir, String folderName, ErrorHandler error) {
        // Check if base directory is writable
        if (isWritableDir(baseDir.toPath())) {
            // Define target directory path
            File targetDir = new File(baseDir, folderName);
            Path targetPath;
            if (!Files.exists(targetPath = targetDir.toPath())) {
                try {
                    // Create directory if it doesn't exist
                    Files.createDirectory(targetPath);
                    return targetPath.toFile();
                } catch (IOException e) {
                    error.err(e); // Report creation error
                }
            } else if (Files.isWritable(targetPath) && Files.isDirectory(targetPath)) {
                return targetPath.toFile(); // Return existing writable directory
            }

            // Final check for writability
            if (isWritableDir(targetPath)) {
                return targetPath.toFile();
            }
        }
        return null;
    }

    // Verify if a path is a writable directory
    private static boolean isWritableDir(Path path) {
        return Files.exists(path) && Files.isWritable(path) && Files.isDirectory(path);
    }

    // Append the standard data directory name to a base directory
    private static File appendDataDirName(File baseDir) {
        return new File(baseDir, dataDirName);
    }
}
