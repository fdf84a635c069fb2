/*
 * Runs the launcher start-up. A background PreferenceLoader reads saved window geometry while the
 * event thread builds the frame, its progress panel and its icons; the main thread then waits on
 * the one-slot queue for those preferences before it places and shows the window. It then picks
 * the data directory and the first available hash algorithm, starts the file hash monitor, fetches
 * the remote configuration, optionally runs the loader update check, and hands the properties to
 * ClientLoader to download and create the client. Each failure point shows a MessageDialog error
 * and returns from main; on success the client is called as a Consumer with the monitor's hash
 * states.
 */
package local.loader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.UIManager;

@SuppressWarnings({"serial"})
public class Application {
    // The panel's preferred size and also the smallest saved window size that is accepted; the
    // frame's minimum size is this plus the frame insets.
    private static Dimension windowSize = new Dimension(765, 503);
    // Each size names a resource "icons/<size>.png" relative to this class and is the key in
    // iconImages; the "64" entry is reused later as the dialog icon.
    private static final String[] iconSizes = new String[]{"256", "128", "64", "32", "16"};
    private static final Color backgroundColor = Color.BLACK;
    // Carries the frame built on the event thread back to the main thread, which reads it after
    // the first invokeAndWait returns.
    private static final AtomicReference<Frame> frameRef = new AtomicReference<>();
    // PreferenceLoader offers exactly one value from a finally block, so one slot is enough and
    // take() below receives it.
    private static final BlockingQueue<WindowPreferences> windowQueue = new ArrayBlockingQueue<>(1);
    private ProgressPanel progressPanel = new ProgressPanel(backgroundColor);
    private Map<String, Image> iconImages = new HashMap<>();

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        try {
            // A failure to set the system look and feel is ignored and start-up continues with the
            // current one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exception) {
        }
        final Application application = new Application();
        // Started before the frame is built so that reading the preference file overlaps with UI
        // construction.
        PreferenceLoader preferenceLoader = new PreferenceLoader("window-pref", windowQueue);
        preferenceLoader.start();
        // invokeAndWait blocks until the frame is built and packed, which the placement step
        // relies on when it reads frame.getWidth and getHeight.
        EventQueue.invokeAndWait(() -> {
            // The channel label is appended after a space only when it is non-empty.
            Frame frame = new Frame("Lumen" + (BuildConfig.buildType.label.isEmpty() ? "" : " " + BuildConfig.buildType.label));
            frameRef.set(frame);
            frame.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
            application.progressPanel.setPreferredSize(windowSize);
            application.progressPanel.setSize(windowSize);
            application.progressPanel.setBackground(backgroundColor);
            frame.addWindowListener(new CloseExitListener(application));
            frame.setBackground(backgroundColor);
            frame.add(application.progressPanel);
            try {
                for (String size : iconSizes) {
                    application.iconImages.put(size, Toolkit.getDefaultToolkit().createImage(Application.class.getResource("icons/" + size + ".png")));
                }
                frame.setIconImages(new ArrayList<>(application.iconImages.values()));
            }
            catch (Throwable e) {
                // An icon loading failure is printed and does not stop the frame from being
                // packed.
                e.printStackTrace();
            }
            frame.pack();
            frame.setFocusable(true);
            frame.setResizable(true);
        });
        // Blocks until PreferenceLoader has offered its result, either saved geometry or the
        // invalid default instance.
        WindowPreferences windowPreferences = windowQueue.take();
        Frame frame = frameRef.get();
        EventQueue.invokeAndWait(() -> {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The default WindowPreferences (-1 coordinates, zero sizes) fails this test, as does
            // any saved size smaller than windowSize, so these cases centre the frame at its
            // packed size on the default screen. WindowPreferences.read rejects most of these
            // values already, but the comparison with windowSize happens only here.
            if (windowPreferences.locationX < 0 || windowPreferences.locationY < 0 || windowPreferences.width <= 0 || windowPreferences.height <= 0 || windowPreferences.maxScreenWidth <= 0 || windowPreferences.maxScreenHeight <= 0 || windowPreferences.screenCount <= 0 || windowPreferences.width < windowSize.width || windowPreferences.height < windowSize.height) {
                GraphicsDevice defaultScreen = environment.getDefaultScreenDevice();
                int screenX = defaultScreen.getDefaultConfiguration().getBounds().x;
                int screenY = defaultScreen.getDefaultConfiguration().getBounds().y;
                int screenWidth = defaultScreen.getDefaultConfiguration().getBounds().width;
                int screenHeight = defaultScreen.getDefaultConfiguration().getBounds().height;
                // Centring example: a 1920-wide screen at x = 0 and a 781-wide frame give posX =
                // (1920 - 781) / 2 = 569.
                int posX = screenX + (screenWidth - frame.getWidth()) / 2;
                int posY = screenY + (screenHeight - frame.getHeight()) / 2;
                frame.setLocation(posX, posY);
            } else {
                GraphicsDevice[] screens = environment.getScreenDevices();
                Rectangle maxBounds = environment.getMaximumWindowBounds();
                // Saved geometry is reused only when the screen count and the maximum window
                // bounds match the values recorded with it; a different display setup falls back
                // to centring.
                if (windowPreferences.screenCount != screens.length || maxBounds.height != windowPreferences.maxScreenHeight || maxBounds.width != windowPreferences.maxScreenWidth) {
                    GraphicsDevice defaultScreen = environment.getDefaultScreenDevice();
                    int screenX = defaultScreen.getDefaultConfiguration().getBounds().x;
                    int screenY = defaultScreen.getDefaultConfiguration().getBounds().y;
                    int screenWidth = defaultScreen.getDefaultConfiguration().getBounds().width;
                    int screenHeight = defaultScreen.getDefaultConfiguration().getBounds().height;
                    int posX = screenX + (screenWidth - frame.getWidth()) / 2;
                    int posY = screenY + (screenHeight - frame.getHeight()) / 2;
                    frame.setLocation(posX, posY);
                } else {
                    // Size and location are restored exactly as saved.
                    frame.setSize(windowPreferences.width, windowPreferences.height);
                    frame.setLocation(windowPreferences.locationX, windowPreferences.locationY);
                }
            }
            frame.setVisible(true);
        });
        // Queued after the frame is shown so that the minimum size is the panel size plus the
        // border insets, e.g. 765 + 8 + 8 = 781 wide for 8-pixel side insets.
        EventQueue.invokeLater(() -> {
            Insets insets = frame.getInsets();
            frame.setMinimumSize(new Dimension(windowSize.width + insets.left + insets.right, windowSize.height + insets.top + insets.bottom));
        });
        // The dialog icon may be null; MessageDialog accepts that.
        MessageDialog msgDialog = new MessageDialog(frame, application.iconImages.get("64"));
        System.out.println("Loader version: " + Version.BUILD_VERSION);
        ConfigLoader configLoader = new ConfigLoader();
        // Errors while choosing the data directory are sent to the config loader's reporting under
        // "cache-dir"; this lookup runs independently of PreferenceLoader's own.
        File dataDir = AppDataLocator.getDataDir(throwable -> configLoader.reportError("cache-dir", throwable));
        HashAlgorithm algorithm = HashAlgorithm.firstAvailable();
        // Null means none of SHA-1, SHA-256, SHA-512 or MD5 is available, so downloads cannot be
        // checked and start-up stops with an error.
        if (algorithm == null) {
            msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Unsupported Java Runtime", "Your current Java version lacks the required security features necessary to validate updates.\n\nPlease update your Java version or contact the support team for assistance.");
            return;
        }
        FileHashMonitor hashMonitor = new FileHashMonitor(algorithm, dataDir);
        // The scanner thread is started only when the monitor created one; its hashStates map is
        // passed to the client at the end.
        if (hashMonitor.scanner != null) {
            hashMonitor.scanner.start();
        }
        ConcurrentHashMap hashStates = hashMonitor.hashStates;
        // fetchConfig reports its progress on the panel; an empty properties map is treated as a
        // connection failure.
        UpdateResult fetchResult = configLoader.fetchConfig(algorithm, dataDir, application.progressPanel);
        if (fetchResult.properties.isEmpty()) {
            List<Throwable> errors = fetchResult.errors;
            String sysProp = AppDataLocator.getSystemProperty("loader.check-errors");
            // Only when the system property loader.check-errors is "true", in any case, are the
            // collected errors written to startup-errors.log in the data directory, each stack
            // trace followed by a blank line; mkdir creates the directory only when its parent
            // already exists.
            if ("true".equalsIgnoreCase(sysProp)) {
                dataDir.mkdir();
                File errorFile = new File(dataDir, "startup-errors.log");
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(errorFile));){
                    for (Throwable error : errors) {
                        String stackTraceString;
                        // A null entry becomes an empty string, so it still takes up its pair of
                        // lines.
                        if (error == null) {
                            stackTraceString = "";
                        } else {
                            StringWriter sw = new StringWriter();
                            error.printStackTrace(new PrintWriter(sw));
                            stackTraceString = sw.toString();
                        }
                        bufferedWriter.write(stackTraceString);
                        bufferedWriter.newLine();
                        bufferedWriter.newLine();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Unable to Connect to Website", "Unable to access the internet to fetch updates.\n\nPlease check your internet connection, disable any proxies, or ensure you can access external websites.\n\nIf the issue persists, please contact the support team for assistance.");
            return;
        }
        // A concurrent copy, so that keys added here such as "class:v" leave
        // fetchResult.properties, which the updater receives, unchanged.
        Map properties = new ConcurrentHashMap<Object, Object>(fetchResult.properties);
        // An "offline" key with any value skips the loader update check.
        if (!properties.containsKey("offline")) {
            LoaderUpdater updater = new LoaderUpdater(configLoader, fetchResult.properties, application.progressPanel);
            properties.put("class:v", Integer.toString(Version.BUILD_VERSION));
            try {
                // A timeout during the update check is printed and start-up continues with the
                // running loader.
                updater.checkForUpdate(algorithm, msgDialog);
            }
            catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
        }
        ClientLoader loader = new ClientLoader(configLoader, properties, algorithm, application.progressPanel);
        ArrayList<String> errors = new ArrayList<String>();
        // On every false return loadClient has appended at least one error string; the last one,
        // from the most recent failure, is shown and also offered for copying.
        if (!loader.loadClient(frame, dataDir, errors)) {
            String errorMessage = errors.get(errors.size() - 1);
            msgDialog.showMessage(MessageType.ERROR_MESSAGE, "Error - Failed to Load Client", errorMessage + "\n\nIf you require assistance, please click the link below to request help.", errorMessage, "Copy Error Details");
            return;
        }
        application.progressPanel.setProgress("Initializing client...", 100);
        Object client = loader.client;
        try {
            // The client must implement Consumer; it receives a one-element Object array that
            // holds the hash states map.
            if (client instanceof Consumer) {
                ((Consumer) client).accept(new Object[]{hashStates});
            } else {
                msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Initialization Failed", "Initialization failed for client: " + (client == null ? "null" : client.getClass()));
            }
        }
        catch (Throwable t) {
            // Any throwable from the client's accept call is shown as a fatal error and reported
            // under "fatal".
            msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Critical Failure", "A fatal error occurred in the client. Please inform the staff team with information about the circumstances of the crash.");
            configLoader.reportError("fatal", t);
        }
        // Releases the launcher's references to the panel and the icon images once the client has
        // been started.
        application.progressPanel = null;
        application.iconImages.clear();
        application.iconImages = null;
    }
}
