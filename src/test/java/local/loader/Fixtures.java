/*
 * Polls for AWT windows, runs counting loopback HTTP servers and builds the payloads they serve:
 * hex SHA-1 digests, RSA-signed config maps, gzip'd key=value text and jars of a folder. Signing
 * keys are read by relative path, so the tests that sign must run from the project root, and a key
 * version with no file of its own falls back to default.der.
 */
package local.loader;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpServer;

/** What the tests share: a displayable progress panel, windows, loopback HTTP servers, jars and signed configs. */
final class Fixtures {
    /**
     * Polls up to 600 times at 50 ms, about 30 seconds, and returns the first showing Frame or
     * Dialog whose title equals the given one; other window types count as untitled and never
     * match, and an AssertionError ends the wait.
     */
    static Window awaitWindow(String title) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                String name = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
                if (window.isShowing() && title.equals(name)) return window;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Adding the panel to a packed frame makes it displayable with a laid-out size without ever
     * showing the frame.
     */
    static ProgressPanel panel() {
        ProgressPanel panel = new ProgressPanel(Color.BLACK);
        Frame frame = new Frame();
        frame.add(panel);
        frame.pack();
        return panel;
    }

    /** Answers every request on loopback with the status and body, counting the requests. */
    static HttpServer serve(int status, byte[] body, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // For an empty body -1 announces no body and the following write of the empty array
            // sends nothing; otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    static String sha1(byte[] data) throws Exception {
        // Lower-case hex, 40 characters for any input.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** Base64 SHA256withRSA signature of value with the stand-ins' private key of that version. */
    static String sign(String value, String keyVersion) throws Exception {
        Path key = Path.of("stubs/keys", keyVersion + ".der");
        if (!Files.exists(key)) key = Path.of("stubs/keys/default.der");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key))));
        // The UTF-8 bytes of value are signed, so a verifier must hash the same encoding of the
        // string.
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A config whose client and loader entries are both signed with the key of that version. */
    static Map<Object, Object> signedConfig(String keyVersion) throws Exception {
        // c_c and c are the signed values, and c_m and m name the key version for c_s and s; the
        // Map.of result is copied into a HashMap so tests can change or remove entries.
        Map<Object, Object> config = new HashMap<>(Map.of("c_v", "1", "c_c", "c0ffee", "c_m", keyVersion,
                "c", "beef", "m", keyVersion));
        config.put("c_s", sign("c0ffee", keyVersion));
        config.put("s", sign("beef", keyVersion));
        return config;
    }

    /** The config as the mirrors serve it: gzip'd key=value lines. */
    static byte[] gzip(Map<Object, Object> config) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the gzip trailer is written; entries follow
        // the map's iteration order, one key=value per line, with no escaping.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            for (Map.Entry<Object, Object> entry : config.entrySet())
                out.write((entry.getKey() + "=" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The files below dir, as a jar. */
    static byte[] jar(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            // Files.walk also yields dir and its folders, so only regular files become entries,
            // named by their path relative to dir with forward slashes; no manifest is written.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(dir.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }
}
