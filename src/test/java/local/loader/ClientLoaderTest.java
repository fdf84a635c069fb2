/*
 * Tests ClientLoader.loadClient against a loopback mirror serving a jar compiled once before all
 * tests. With a config whose client hash matches the jar it must load the client on two runs while
 * fetching the jar only once. With a hash that does not match it must refuse and report a failed
 * consistency check.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ClientLoaderTest {
    /**
     * The compiled jar's bytes, shared by both tests and served as the bundle.
     */
    private static byte[] bundle;

    /** The bundle the stand-in mirrors serve: the stand-in client, built as stubs/start builds it. */
    @BeforeAll
    static void buildBundle(@TempDir Path classes) throws Exception {
        // Compiles the Java file into the temporary folder; a result of 0 means success. The
        // source path is relative, so the tests must run from the project root.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), "stubs/local/embed/Application.java"));
        bundle = Fixtures.jar(classes);
    }

    private static boolean load(String clientHash, String mirror, Path dataDir, List<String> errors) {
        // c_c carries the hash the bundle must have and b:u the mirror URL; c_v is fixed at 1.
        Map<Object, Object> config = Map.of("c_v", "1", "c_c", clientHash, "b:u", mirror);
        ClientLoader loader = new ClientLoader(new ConfigLoader(), config, HashAlgorithm.firstAvailable(), Fixtures.panel());
        boolean loaded = loader.loadClient(new Frame(), dataDir.toFile(), errors);
        // Ties the boolean to the client field: a load counts as success only if the client is a
        // Consumer whose class has the compiled file's class name.
        assertEquals(loaded, loader.client instanceof Consumer && loader.client.getClass().getName().equals("local.embed.Application"));
        return loaded;
    }

    @Test
    void downloadsTheBundleFromBuAndBuildsTheClientWithoutFetchingAGoodBundleAgain(@TempDir Path dataDir) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer mirror = Fixtures.serve(200, bundle, hits);
        try {
            List<String> errors = new ArrayList<>();
            assertTrue(load(Fixtures.sha1(bundle), Fixtures.url(mirror), dataDir, errors));
            // The second load uses the same data folder, so the bundle saved by the first, whose
            // hash still matches, must be reused and hits stays at 1.
            assertTrue(load(Fixtures.sha1(bundle), Fixtures.url(mirror), dataDir, errors));
            assertEquals(1, hits.get());
            assertTrue(errors.isEmpty());
        } finally {
            mirror.stop(0);
        }
    }

    @Test
    void aBundleWhoseHashIsNotTheConfigsIsRefused(@TempDir Path dataDir) throws Exception {
        HttpServer mirror = Fixtures.serve(200, bundle, new AtomicInteger());
        try {
            List<String> errors = new ArrayList<>();
            // "0000" can never equal the 40-character SHA-1 hex of the jar, so the bundle is
            // refused and the first error names the failed consistency check.
            assertFalse(load("0000", Fixtures.url(mirror), dataDir, errors));
            assertTrue(errors.get(0).contains("consistency check failed"));
        } finally {
            mirror.stop(0);
        }
    }
}
