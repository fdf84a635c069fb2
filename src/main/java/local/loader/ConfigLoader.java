/*
 * Downloads the client configuration, a gzip-compressed list of key=value lines, trying mirror
 * base URLs through a SourceURL, and caches the verified raw bytes so a later run can fall back to
 * them when every attempt fails. fetchConfig drives the flow: connect opens an HTTP connection
 * with retries and manual redirect following, readConfig parses the body,
 * SignatureVerifier.verifyAll checks it, and each failure is collected for the returned
 * UpdateResult. reportError prints each problem and posts a report once per distinct description
 * and stack trace, on one background thread that is the only one touching the set of reported
 * errors.
 */
package local.loader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

public final class ConfigLoader {
    /**
     * Single worker thread that sends error reports in submission order, so two reports never run
     * at the same time and reportedErrors needs no locking.
     */
    private final Executor executor;

    public ConfigLoader() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the parsed configuration and every exception from the download attempts; errors can
     * be non-empty even when a later attempt succeeded, and the map is empty when both the network
     * and the cache fail.
     */
    public final UpdateResult fetchConfig(final HashAlgorithm algorithm, final File cacheDir,
                                          final ProgressPanel progressPanel) {
        progressPanel.setProgress("Checking for client updates...", 0);
        final Map<Object, Object> config = new HashMap<>();
        final String file = HashAlgorithm.versionedName(algorithm, "client") + ".dat";
        // The same SourceURL is shared by the retry loop below and by connect, which both ask it
        // whether attempts remain.
        final SourceURL url = new SourceURL(baseUrls, BuildConfig.buildType, file);
        final List<Throwable> errors = new ArrayList<>();
        do {
            try {
                // connect can return a connection with a non-200 status once attempts run out;
                // reading its body then throws for 4xx and 5xx statuses, which this loop treats as
                // a failed attempt.
                final URLConnection connection = connect(url, 0);
                progressPanel.setProgress("Checking for client updates...", 50);
                System.out.println("Client configuration url: " + connection.getURL());
                // getContentLength gives -1 when the length is unknown, so the initial capacity is
                // clamped to zero, since a negative capacity would throw.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
                try (InputStream in = connection.getInputStream()) {
                    final byte[] data = new byte[1024];
                    int count;
                    while ((count = in.read(data)) != -1) {
                        bos.write(data, 0, count);
                    }
                }
                // Parsing reads a copy of the buffer so the same bytes can still be written to the
                // cache afterwards.
                config.putAll(readConfig(new ByteArrayInputStream(bos.toByteArray())));
                progressPanel.setProgress("Checking for client updates...", 75);
                // Any exception from verification fails this attempt, and because the cache write
                // comes after it, unverified bytes never reach the cache file.
                SignatureVerifier.verifyAll(config);
                // Cache write problems are only printed; the downloaded configuration is still
                // used.
                try {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdir();
                    }
                    try (FileOutputStream out = new FileOutputStream(new File(cacheDir, file))) {
                        out.write(bos.toByteArray());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            } catch (Exception e) {
                // Clearing drops entries already merged from a body that failed verification, so a
                // failed attempt leaves nothing in the result and the empty-map check below can
                // still trigger the offline fallback.
                config.clear();
                errors.add(e);
                // An IllegalStateException is reported remotely under the secure-config
                // description; any other exception is only printed locally.
                if (e instanceof IllegalStateException)
                    reportError("secure-config", e);
                else
                    e.printStackTrace();
            }
        } while (url.hasAttemptsLeft());
        progressPanel.setProgress("Checking for client updates...", 100);
        // Offline fallback: the cached file from an earlier successful download is parsed, marked
        // and verified before being merged. An empty downloaded configuration also lands here.
        if (config.isEmpty())
            try {
                final File cacheFile;
                if ((cacheFile = new File(cacheDir, file)).exists()) {
                    System.out.println("Falling back for offline mode");
                    try (InputStream in = Files.newInputStream(cacheFile.toPath())) {
                        final Map<Object, Object> cacheConf = readConfig(in);
                        // The offline marker is added before verification, so verifyAll sees it
                        // along with the cached entries.
                        cacheConf.put("offline", "true");
                        SignatureVerifier.verifyAll(cacheConf);
                        config.putAll(cacheConf);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A missing, corrupt or rejected cache leaves config empty instead of propagating
                // the error.
                e.printStackTrace();
            }
        return new UpdateResult(config, errors);
    }

    /**
     * Default mirror bases, four https entries before their four http counterparts; used whenever
     * the configuration has no non-empty b:u list.
     */
    private static String[] baseUrls = new String[]{
            "https://dl.mirror-a.example",
            "https://dl.mirror-b.example",
            "https://dl4.mirror-a.example",
            "https://dl4.mirror-b.example",
            "http://dl.mirror-a.example",
            "http://dl.mirror-b.example",
            "http://dl4.mirror-a.example",
            "http://dl4.mirror-b.example"
    };

    /**
     * Builds the relative path of a downloadable file, e.g. name "client" and hash "ab12" give
     * "client/ab12.a"; a null hash yields null, which createSource turns into a null source.
     */
    static String buildFileUrl(final String name, final String hash) {
        if (hash == null)
            return null;
        return name + "/" + hash + ".a";
    }

    /**
     * A non-empty comma-separated b:u value replaces the default mirrors and is used with a null
     * build type; e.g. the value "p,q" gives the two bases p and q in that order.
     */
    static SourceURL createSource(final Map config, final String file) {
        if (file == null)
            return null;
        final String sources;
        if ((sources = (String) config.get("b:u")) != null && !sources.isEmpty())
            return new SourceURL(sources.split(","), null, file);
        return new SourceURL(baseUrls, BuildConfig.buildType, file);
    }

    /**
     * Reads gzip data as UTF-8 text, skips blank lines and splits each trimmed line at the first
     * '=', so "k=a=b" maps k to "a=b"; a repeated key keeps its last value, and a non-blank line
     * without '=' throws ArrayIndexOutOfBoundsException.
     */
    private static Map readConfig(final InputStream inputStream) throws IOException {
        final Map config = new HashMap();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                final String param;
                if (!(param = line.trim()).isEmpty()) {
                    final String[] kv = param.split("=", 2);
                    config.put(kv[0], kv[1]);
                }
            }
        }
        return config;
    }

    /**
     * Keys of reports already sent, in the form description/stack trace; read and written only
     * inside the executor task.
     */
    private final Set reportedErrors = new HashSet();

    /**
     * Prints synchronously on the caller's thread, then queues the remote report so callers such
     * as connect do not wait for the upload.
     */
    final void reportError(final String desc, final Throwable throwable) {
        System.out.println("Unhandled error: " + desc);
        if (throwable != null)
            throwable.printStackTrace();
        executor.execute(() -> {
            try {
                // Each distinct error is sent only once
                if (reportedErrors.add(desc + "/" + stackTraceOf(throwable))) {
                    String data = "";
                    final String[][] args = new String[][]{
                            {"desc", desc},
                            {"error", stackTraceOf(throwable)},
                            {"version", Double.toString(Version.BUILD_VERSION)}
                    };
                    for (String[] pair : args)
                        data += pair[0] + "=" + URLEncoder.encode(pair[1], "UTF-8") + "&";
                    // Drops the trailing '&' left by the loop; for desc "a b" and a null throwable
                    // the body becomes desc=a+b&error=&version= followed by the build version.
                    data = data.substring(0, data.length() - 1);
                    final HttpURLConnection conn =
                            (HttpURLConnection) new URL("https://help.support-site.example/serror.php").openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("User-Agent", "Impact Loader");
                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.addRequestProperty("Content-Lenght", Integer.toString(data.length()));
                    // writeBytes keeps only the low byte of each char, which is enough because
                    // URLEncoder output is ASCII.
                    try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
                        out.writeBytes(data);
                        out.flush();
                        try (BufferedReader reader =
                                     new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            // Reading one line makes the request complete and waits for the
                            // response; its content is ignored.
                            reader.readLine();
                        }
                    }
                }
            } catch (Exception e) {
                // Failures of the report itself are only printed, so the task never throws back
                // into the executor.
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the full printed stack trace, or "" for null so the dedup key and the report body
     * stay non-null.
     */
    static String stackTraceOf(final Throwable throwable) {
        if (throwable == null)
            return "";
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Tries the base URL the source currently gives and returns on HTTP 200. A non-200 status is
     * reported and retried through a recursive call while attempts remain, otherwise that
     * connection is returned as is; the four listed network errors are reported and retried in the
     * loop, and once attempts are exhausted they become an IOException. Other IOExceptions
     * propagate at once.
     */
    final HttpURLConnection connect(final SourceURL destination, int attempts) throws IOException {
        while (true) {
            final String base = destination.getURL();
            // Adds a '/' only when the base lacks one, e.g. base "b" and file "f.dat" give
            // "b/f.dat".
            final String url = (base.endsWith("/") ? base : (base + "/")) + destination.getFile();
            try {
                // A source whose wraps count is above zero gets 10-second timeouts instead of 60
                // seconds.
                final HttpURLConnection connection = openConnection(url, destination.wraps > 0);
                final int response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                    return connection;
                reportError("connect: " + url + " status: " + response, null);
                if (!destination.hasAttemptsLeft())
                    return connection;
                return connect(destination, attempts + 1);
            } catch (SSLException | ConnectException | UnknownHostException | SocketTimeoutException ex) {
                reportError("connect: " + url + " error", ex);
                if (!destination.hasAttemptsLeft())
                    throw new IOException("Unable to connect: " + destination);
                ++attempts;
            }
        }
    }

    /**
     * getResponseCode sends the request here; a 301, 302 or 303 that remains after automatic
     * following, such as a switch between http and https which HttpURLConnection does not follow
     * itself, is followed manually to its Location with the same timeouts.
     */
    private static HttpURLConnection openConnection(final String url, final boolean wrapping) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Impact Loader");
        if (wrapping) {
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
        } else {
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
        }
        final int status;
        if ((status = connection.getResponseCode()) != HttpURLConnection.HTTP_OK &&
                isRedirectStatus(status))
            connection = openConnection(connection.getHeaderField("Location"), wrapping);
        return connection;
    }

    private static boolean isRedirectStatus(final int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER;
    }
}
