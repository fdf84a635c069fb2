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
    private static Dimension windowSize = new Dimension(765, 503);
    private static final String[] iconSizes = new String[]{"256", "128", "64", "32", "16"};
    private static final Color backgroundColor = Color.BLACK;
    private static final AtomicReference frameRef = new AtomicReference();
    private static final BlockingQueue windowQueue = new ArrayBlockingQueue<WindowPreferences>(1);
    private ProgressPanel progressPanel = new ProgressPanel(backgroundColor);
    private Map iconImages = new HashMap();

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception exception) {
            // empty catch block
        }
        final Application application = new Application();
        BlockingQueue<WindowPreferences> localQueue = windowQueue;
        PreferenceLoader thread = new PreferenceLoader("window-pref", localQueue);
        thread.start();
        EventQueue.invokeAndWait(() -> {
            Frame newFrame = new Frame("Lumen" + (BuildConfig.buildType.label.isEmpty() ? "" : " " + BuildConfig.buildType.label));
            frameRef.set(newFrame);
            Frame frame = newFrame;
            frame.setLayout(new FlowLayout(1, 0, 0));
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
                frame.setIconImages(new ArrayList(application.iconImages.values()));
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            frame.pack();
            frame.setFocusable(true);
            frame.setResizable(true);
        });
        WindowPreferences prefs = (WindowPreferences) windowQueue.take();
        Frame frame = (Frame)frameRef.get();
        EventQueue.invokeAndWait(() -> {
            Frame frame2 = frame;
            WindowPreferences windowPreferences = prefs;
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            if (windowPreferences.locationX < 0 || windowPreferences.locationY < 0 || windowPreferences.width <= 0 || windowPreferences.height <= 0 || windowPreferences.maxScreenWidth <= 0 || windowPreferences.maxScreenHeight <= 0 || windowPreferences.screenCount <= 0 || windowPreferences.width < windowSize.width || windowPreferences.height < windowSize.height) {
                GraphicsDevice defaultScreen = environment.getDefaultScreenDevice();
                Frame frame3 = frame2;
                int screenX = defaultScreen.getDefaultConfiguration().getBounds().x;
                int screenY = defaultScreen.getDefaultConfiguration().getBounds().y;
                int screenWidth = defaultScreen.getDefaultConfiguration().getBounds().width;
                int screenHeight = defaultScreen.getDefaultConfiguration().getBounds().height;
                int posX = screenX + (screenWidth - frame3.getWidth()) / 2;
                int posY = screenY + (screenHeight - frame3.getHeight()) / 2;
                frame3.setLocation(posX, posY);
            } else {
                GraphicsDevice[] screens = environment.getScreenDevices();
                Rectangle maxBounds = environment.getMaximumWindowBounds();
                if (windowPreferences.screenCount != screens.length || maxBounds.height != windowPreferences.maxScreenHeight || maxBounds.width != windowPreferences.maxScreenWidth) {
                    GraphicsDevice defaultScreen = environment.getDefaultScreenDevice();
                    int screenX = defaultScreen.getDefaultConfiguration().getBounds().x;
                    int screenY = defaultScreen.getDefaultConfiguration().getBounds().y;
                    int screenWidth = defaultScreen.getDefaultConfiguration().getBounds().width;
                    int screenHeight = defaultScreen.getDefaultConfiguration().getBounds().height;
                    int posX = screenX + (screenWidth - frame2.getWidth()) / 2;
                    int posY = screenY + (screenHeight - frame2.getHeight()) / 2;
                    frame2.setLocation(posX, posY);
                } else {
                    frame2.setSize(windowPreferences.width, windowPreferences.height);
                    frame2.setLocation(windowPreferences.locationX, windowPreferences.locationY);
                }
            }
            frame.setVisible(true);
        });
        EventQueue.invokeLater(() -> {
            Insets insets = frame.getInsets();
            frame.setMinimumSize(new Dimension(windowSize.width + insets.left + insets.right, windowSize.height + insets.top + insets.bottom));
        });
        EventQueue.invokeLater(() -> {
            Insets insets = frame.getInsets();
            frame.setMinimumSize(new Dimension(windowSize.width + insets.left + insets.right, windowSize.height + insets.top + insets.bottom));
        });
        MessageDialog msgDialog = new MessageDialog(frame, (Image)application.iconImages.get("64"));
        System.out.println("Loader version: 9");
        ConfigLoader configLoader = new ConfigLoader();
        ConfigLoader configLoader2 = configLoader;
        File dataDir = AppDataLocator.getDataDir(throwable -> configLoader2.reportError("cache-dir", (Throwable)throwable));
        HashAlgorithm algorithm = HashAlgorithm.firstAvailable();
        if (algorithm == null) {
            msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Unsupported Java Runtime", "Your current Java version lacks the required security features necessary to validate updates.\n\nPlease update your Java version or contact the support team for assistance.");
            return;
        }
        FileHashMonitor hashMonitor = new FileHashMonitor(algorithm, dataDir);
        if (hashMonitor.scanner != null) {
            hashMonitor.scanner.start();
        }
        ConcurrentHashMap hashStates = hashMonitor.hashStates;
        UpdateResult fetchResult = configLoader.fetchConfig(algorithm, dataDir, application.progressPanel);
        if (fetchResult.properties.isEmpty()) {
            List errors = fetchResult.errors;
            File dataDirCopy = dataDir;
            MessageDialog dialogCopy = msgDialog;
            String sysProp = AppDataLocator.getSystemProperty("loader.check-errors");
            if ("true".equalsIgnoreCase(sysProp)) {
                dataDirCopy.mkdir();
                File errorFile = new File(dataDirCopy, "startup-errors.log");
                try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(errorFile));){
                    for (Throwable error : (List<Throwable>) errors) {
                        String stackTraceString;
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
            dialogCopy.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Unable to Connect to Website", "Unable to access the internet to fetch updates.\n\nPlease check your internet connection, disable any proxies, or ensure you can access external websites.\n\nIf the issue persists, please contact the support team for assistance.");
            return;
        }
        Map properties = new ConcurrentHashMap<Object, Object>(fetchResult.properties);
        if (!properties.containsKey("offline")) {
            LoaderUpdater updater = new LoaderUpdater(configLoader, fetchResult.properties, application.progressPanel);
            properties.put("class:v", Integer.toString(9));
            try {
                updater.checkForUpdate(algorithm, msgDialog);
            }
            catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
        }
        ClientLoader loader = new ClientLoader(configLoader, properties, algorithm, application.progressPanel);
        ArrayList<String> errors = new ArrayList<String>();
        if (!loader.loadClient(frame, dataDir, errors)) {
            String errorMessage = (String)errors.get(errors.size() - 1);
            msgDialog.showMessage(MessageType.ERROR_MESSAGE, "Error - Failed to Load Client", errorMessage + "\n\nIf you require assistance, please click the link below to request help.", errorMessage, "Copy Error Details");
            return;
        }
        application.progressPanel.setProgress("Initializing client...", 100);
        Object client = loader.client;
        try {
            if (client instanceof Consumer) {
                Consumer localConsumer = (Consumer)client;
                localConsumer.accept(new Object[]{hashStates});
            } else {
                msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Initialization Failed", "Initialization failed for client: " + (client == null ? "null" : client.getClass()));
            }
        }
        catch (Throwable t) {
            msgDialog.showSimpleMessage(MessageType.ERROR_MESSAGE, "Error - Critical Failure", "A fatal error occurred in the client. Please inform the staff team with information about the circumstances of the crash.");
            configLoader.reportError("fatal", t);
        }
        Application localApplication = application;
        application.progressPanel = null;
        localApplication.iconImages.clear();
        localApplication.iconImages = null;
    }
}
