package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class ConfigLoaderTest {
    @Test
    void connectLeavesARefusingAndAFailingMirrorForTheNext() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AtomicInteger failingHits = new AtomicInteger(), goodHits = new AtomicInteger();
        HttpServer failing = Fixtures.serve(500, new byte[0], failingHits);
        HttpServer good = Fixtures.serve(200, "ok".getBytes(), goodHits);
        try {
            String mirrors = "http://127.0.0.1:" + closedPort + "," + Fixtures.url(failing) + "," + Fixtures.url(good);
            SourceURL source = ConfigLoader.createSource(Map.of("b:u", mirrors), "f.dat");
            HttpURLConnection connection = new ConfigLoader().connect(source, 0);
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
        UpdateResult result = new ConfigLoader().fetchConfig(HashAlgorithm.firstAvailable(), dataDir.toFile(), Fixtures.panel());
        assertTrue(result.properties.isEmpty());
        assertFalse(result.errors.isEmpty());
    }
}
