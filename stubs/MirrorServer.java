/*
 * Stand-in for the download mirrors (dl.mirror-a.example, dl.mirror-b.example, dl4.mirror-a.example,
 * dl4.mirror-b.example) and the support site (help.support-site.example): one HTTPS server on this
 * machine's port 443 with the self-signed certificate in stubs/server.p12. At start it builds the signed
 * config from the files it serves. Run from the project's root (stubs/start does):
 *   java stubs/MirrorServer.java <loader jar> <client bundle jar> [key=value ...]
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class MirrorServer {
    private static final Path STUBS = Path.of("stubs");
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        byte[] loader = Files.readAllBytes(Path.of(args[0]));
        byte[] bundle = Files.readAllBytes(Path.of(args[1]));
        Map<String, String> config = new LinkedHashMap<>(Map.of("c_v", "1", "c_m", "2", "v", "9", "m", "2"));
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            config.put(kv[0], kv[1]);
        }
        config.putIfAbsent("c_c", sha1(bundle));
        config.putIfAbsent("c_s", sign(config.get("c_c"), config.get("c_m")));
        config.putIfAbsent("c", sha1(loader));
        config.putIfAbsent("s", sign(config.get("c"), config.get("m")));
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            for (Map.Entry<String, String> entry : config.entrySet())
                out.write((entry.getKey() + "=" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Map<String, byte[]> files = new HashMap<>();
        files.put("/client-sha1.dat", gzipped.toByteArray());
        files.put("/client-release/" + config.get("c_v") + ".a", bundle);
        files.put("/client/" + config.get("v") + ".a", loader);
        System.out.println("Config: " + config);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS.resolve("server.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/serror.php")) {
                report(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, 200, "ok".getBytes());
            } else if ("GET".equals(exchange.getRequestMethod()) && files.containsKey(path)) {
                answer(exchange, 200, files.get(path));
            } else {
                answer(exchange, 404, "not found".getBytes());
            }
        });
        server.start();
        System.out.println("Serving the mirrors and the support site on port 443");
    }

    /** Prints an error report's desc, error and version. */
    private static void report(String form) {
        System.out.println("Error report:");
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            System.out.println("  " + kv[0] + ": " + URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    /** Base64 SHA256withRSA signature of value with the private key of the key version (stubs/keys). */
    private static String sign(String value, String keyVersion) throws Exception {
        Path key = STUBS.resolve("keys").resolve(keyVersion + ".der");
        if (!keyVersion.matches("[234]")) key = STUBS.resolve("keys").resolve("default.der");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key))));
        signature.update(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
