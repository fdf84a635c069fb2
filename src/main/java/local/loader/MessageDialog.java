/*
 * Shows modal JOptionPane messages over the launcher frame, with the text rendered as HTML inside
 * a panel. showSimpleMessage delegates to showMessage without a copy button. buildPanel adds a
 * copy-to-clipboard button when both button strings are given and, for error messages, a help
 * button that opens the support page in the browser or copies its address when browsing is
 * unsupported or fails.
 */
package local.loader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class MessageDialog {
    private final ImageIcon icon;
    private final Component parent;

    public MessageDialog(Component parent, Image image) {
        // A null image is allowed and leads to a null icon being passed to JOptionPane.
        this.icon = image == null ? null : new ImageIcon(image);
        this.parent = parent;
    }

    public final void showMessage(MessageType messageType, String title, String messageText, String buttonText, String linkLabel) {
        Object messagePane = buildPanel(messageType, messageText, buttonText, linkLabel);
        JOptionPane.showMessageDialog(this.parent, messagePane, title, messageType.code, this.icon);
    }

    public final void showSimpleMessage(MessageType messageType, String title, String messageText) {
        this.showMessage(messageType, title, messageText, null, null);
    }

    private Object buildPanel(MessageType type, String text, String buttonText, String linkLabel) {
        JLabel label;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // Every line-break style, including \r\n and \n\r, becomes <br>, so multi-line messages
        // keep their lines in the JLabel's HTML rendering.
        String lineText = "<html>" + text.replaceAll("(\r\n|\n\r|\r|\n)", "<br>") + "</html>";
        label = new JLabel(lineText);
        panel.add(label, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        // buttonText is the text that gets copied and linkLabel is the button's caption;
        // Application passes the error details and "Copy Error Details".
        if (buttonText != null && linkLabel != null) {
            JButton copyButton = new JButton(linkLabel);
            buttonPanel.add(copyButton);
            copyButton.addActionListener(e -> MessageDialog.copyToClipboard(buttonText));
        }
        if (type == MessageType.ERROR_MESSAGE) {
            Desktop desktop = Desktop.getDesktop();
            // The caption is chosen once, from whether the desktop supports browsing.
            JButton supportButton = new JButton(desktop.isSupported(Desktop.Action.BROWSE) ? "Request Help" : "Copy Support link");
            buttonPanel.add(supportButton);
            supportButton.addActionListener(e -> {
                URI helpUri = null;
                try {
                    helpUri = new URI("https://help.lumen.example/");
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The address is copied instead when building the URI fails, when browsing is
                // unsupported or when browsing throws.
                boolean browsed = false;
                if (helpUri != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(helpUri);
                        browsed = true;
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                if (!browsed) {
                    MessageDialog.copyToClipboard("https://help.lumen.example/");
                }
            });
        }
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Replaces the system clipboard contents with the string and passes no ownership listener.
     */
    private static void copyToClipboard(String value) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection stringSelection = new StringSelection(value);
        clipboard.setContents(stringSelection, null);
    }
}
