/*
 * Tests ConfigLoader's network and cache paths: connect skipping mirrors that refuse the
 * connection or answer with an error, fetchConfig with no reachable mirror and with a cached
 * config file, and reportError sending each distinct error once. Mirrors are loopback HttpServers
 * from Fixtures. The report test needs an HTTPS server on loopback port 443 and is skipped when
 * that port cannot be bound.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class ConfigLoaderTest {
    @Test
    void connectLeavesARefusingAndAFailingMirrorForTheNext() throws IOException {
        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves a port where nothing
        // listens, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AtomicInteger failingHits = new AtomicInteger(), goodHits = new AtomicInteger();
        HttpServer failing = Fixtures.serve(500, new byte[0], failingHits);
        HttpServer good = Fixtures.serve(200, "ok".getBytes(), goodHits);
        try {
            // The mirrors go into b:u as one comma-separated string, in the order refused, then
            // status 500, then status 200.
            String mirrors = "http://127.0.0.1:" + closedPort + "," + Fixtures.url(failing) + "," + Fixtures.url(good);
            SourceURL source = ConfigLoader.createSource(Map.of("b:u", mirrors), "f.dat");
            HttpURLConnection connection = new ConfigLoader().connect(source, 0);
            // The test expects the connection to end at the good mirror with the file name
            // appended after a slash, and exactly one request to each server, so the failing
            // mirror is not retried before the good one is reached.
            assertEquals(Fixtures.url(good) + "/f.dat", connection.getURL().toString());
            assertEquals(1, failingHits.get());
            assertEquals(1, goodHits.get());
        } finally {
            failing.stop(0);
            good.stop(0);
        }
    }

    @Test
    void noMirrorAndNoCacheGiveNoConfigAndTheErrors(@TempDir Path dataDir) {
        // The temporary folder holds no cached config and no mirror answers, so the expected
        // result is empty properties plus at least one error.
        UpdateResult result = new ConfigLoader().fetchConfig(HashAlgorithm.firstAvailable(), dataDir.toFile(), Fixtures.panel());
        assertTrue(result.properties.isEmpty());
        assertFalse(result.errors.isEmpty());
    }

    @Test
    void aCachedConfigIsUsedOfflineOnlyWhenItVerifies(@TempDir Path dataDir) throws Exception {
        Map<Object, Object> config = Fixtures.signedConfig("3");
        // Writes the config as the cache file client-sha1.dat, in the gzip'd key=value form.
        Files.write(dataDir.resolve("client-sha1.dat"), Fixtures.gzip(config));
        UpdateResult result = new ConfigLoader().fetchConfig(HashAlgorithm.firstAvailable(), dataDir.toFile(), Fixtures.panel());
        // When the cached config is used offline, the result is its entries plus offline=true, so
        // the expected map gets that entry before the comparison.
        config.put("offline", "true");
        assertEquals(config, result.properties);
        // Changing c_c after signing no longer matches the c_s signature, so the cached file must
        // now be rejected and give empty properties.
        config.put("c_c", "0ff1ce");
        Files.write(dataDir.resolve("client-sha1.dat"), Fixtures.gzip(config));
        assertTrue(new ConfigLoader().fetchConfig(HashAlgorithm.firstAvailable(), dataDir.toFile(), Fixtures.panel()).properties.isEmpty());
    }

    @Test
    void eachDistinctErrorIsReportedOnceToTheSupportSite() throws Exception {
        HttpsServer site;
        try {
            // reportError sends to the site on the standard HTTPS port, so the server must sit on
            // 443; binding fails when the port is in use or needs privileges, and the test is then
            // skipped rather than failed.
            site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (IOException e) {
            assumeTrue(false, "port 443 is taken or needs root: " + e);
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store is read by a path relative to the working directory with the password
        // changeit; reports only arrive if the loader's HTTPS connection accepts this server's
        // certificate.
        keys.init(KeyStore.getInstance(new File("stubs/server.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        site.createContext("/serror.php", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes());
            // Only bodies starting with desc=test- are kept, so reports of other errors sent
            // during the test do not count.
            if (report.startsWith("desc=test-")) reports.add(report);
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        try {
            ConfigLoader loader = new ConfigLoader();
            // Two calls with the same description and no exception must give one report; the third
            // has a new description and an exception.
            loader.reportError("test-a", null);
            loader.reportError("test-a", null);
            loader.reportError("test-b", new IllegalStateException("b"));
            // Reports may arrive after reportError returns, so the test polls up to 200 times at
            // 50 ms, about ten seconds, until two have come in.
            for (int i = 0; i < 200 && reports.size() < 2; i++) Thread.sleep(50);
            // The body is form-encoded desc, error and version, with error empty for a null
            // exception; for test-b the exception text "java.lang.IllegalStateException: b"
            // encodes the colon as %3A and the space as +.
            assertEquals("desc=test-a&error=&version=9.0", reports.get(0));
            assertTrue(reports.get(1).startsWith("desc=test-b&error=java.lang.IllegalStateException%3A+b"));
            assertEquals(2, reports.size());
        } finally {
            site.stop(0);
        }
    }
}
