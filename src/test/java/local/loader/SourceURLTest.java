/*
 * Checks the order of addresses SourceURL hands out and that loader.only-https removes the http
 * mirrors.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SourceURLTest {
    private static final String[] MIRRORS = {"https://a.example", "http://b.example"};

    @Test
    void twoPassesOverTheMirrorsWithTheChannelPathThenNoAttemptLeft() {
        SourceURL source = new SourceURL(MIRRORS, Channel.BETA, "f.dat");
        List<String> tried = new ArrayList<>();
        // The URL and file are read before the first hasAttemptsLeft call, so with two mirrors the
        // expected list holds four entries, each mirror twice in order, with beta in the path for
        // the BETA channel.
        do {
            tried.add(source.getURL() + "/" + source.getFile());
        } while (source.hasAttemptsLeft());
        assertEquals(List.of("https://a.example/beta/f.dat", "http://b.example/beta/f.dat",
                "https://a.example/beta/f.dat", "http://b.example/beta/f.dat"), tried);
        // With a null channel the URL is the first mirror as given.
        assertEquals("https://a.example", new SourceURL(MIRRORS, null, "f.dat").getURL());
    }

    @Test
    void onlyHttpsDropsTheHttpMirrors() {
        // The property is set before the SourceURL is built and cleared in finally, so later tests
        // see the default.
        System.setProperty("loader.only-https", "true");
        try {
            assertArrayEquals(new String[]{"https://a.example"}, new SourceURL(MIRRORS, Channel.LIVE, "f.dat").urls);
        } finally {
            System.clearProperty("loader.only-https");
        }
    }
}
