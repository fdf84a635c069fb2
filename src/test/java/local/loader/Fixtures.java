package local.loader;

import java.awt.Color;
import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/** What the tests share: a displayable progress panel and loopback HTTP servers. */
final class Fixtures {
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
}
