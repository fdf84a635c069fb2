/*
 * Checks LoaderUpdater.checkForUpdate against a loopback mirror serving the first half of the
 * loader jar. A config without v, and then one with v=9, must make no request. With v=10 the
 * update dialog appears, the mirror gets two requests, as SourceURL makes two passes over a mirror
 * list, and the jar on disk keeps its original bytes because the truncated download fails the hash
 * check.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LoaderUpdaterTest {
    /** Runs checkForUpdate of the loader's classes loaded from the jar, as the program runs from its jar. */
    private static void checkForUpdate(Path jar, Map<String, String> config) {
        // The loader's classes come from the jar through a class loader whose parent is the
        // platform loader, so they are separate from the copies on the test class path and can
        // only be reached by reflection.
        try (URLClassLoader classes = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // The jar's ProgressPanel is packed into a frame so it is displayable.
            Component panel = (Component) classes.loadClass("local.loader.ProgressPanel").getConstructor(Color.class).newInstance(Color.BLACK);
            Frame frame = new Frame();
            frame.add(panel);
            frame.pack();
            Class<?> configLoader = classes.loadClass("local.loader.ConfigLoader");
            Class<?> updater = classes.loadClass("local.loader.LoaderUpdater");
            Class<?> algorithm = classes.loadClass("local.loader.HashAlgorithm");
            Class<?> dialog = classes.loadClass("local.loader.MessageDialog");
            // The updater constructor is looked up with panel.getClass(), the jar's ProgressPanel,
            // because the test's own ProgressPanel is a different class to this loader.
            updater.getMethod("checkForUpdate", algorithm, dialog).invoke(
                    updater.getConstructor(configLoader, Map.class, panel.getClass()).newInstance(configLoader.getConstructor().newInstance(), config, panel),
                    algorithm.getMethod("firstAvailable").invoke(null),
                    dialog.getConstructor(Component.class, Image.class).newInstance(frame, null));
        } catch (Exception e) {
            // Wrapped unchecked so the method can run inside CompletableFuture.runAsync.
            throw new CompletionException(e);
        }
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void onlyANewerVersionIsDownloadedAndAHashMismatchOnEveryMirrorGivesNoRestartAndKeepsTheJar(@TempDir Path dir) throws Exception {
        // target/classes must already be compiled; the mirror's half of this jar fails any hash
        // check against c=0000.
        byte[] loader = Fixtures.jar(Path.of("target/classes"));
        Path jar = Files.write(dir.resolve("lumen-loader.jar"), loader);
        AtomicInteger hits = new AtomicInteger();
        HttpServer mirror = Fixtures.serve(200, Arrays.copyOf(loader, loader.length / 2), hits);
        try {
            Map<String, String> config = new HashMap<>(Map.of("b:u", Fixtures.url(mirror), "c", "0000"));
            // Neither a missing v nor v=9 is expected to start a download.
            checkForUpdate(jar, config);
            config.put("v", "9");
            checkForUpdate(jar, config);
            assertEquals(0, hits.get());
            config.put("v", "10");
            // Version 10 brings up a dialog, so the check runs on another thread while this one
            // waits for the dialog and disposes it.
            CompletableFuture<Void> update = CompletableFuture.runAsync(() -> checkForUpdate(jar, config));
            Fixtures.awaitWindow("Updater - New Version Detected").dispose();
            update.get(60, TimeUnit.SECONDS);
            assertEquals(2, hits.get());
            assertArrayEquals(loader, Files.readAllBytes(jar));
        } finally {
            mirror.stop(0);
        }
    }
}
