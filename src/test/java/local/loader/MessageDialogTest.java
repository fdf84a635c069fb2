/*
 * Shows an error MessageDialog from a background thread, finds its buttons by label through the
 * component tree and clicks them on the event thread. Reading the system clipboard then checks
 * that the details button copies the given text and, where the desktop cannot browse, that the
 * support-link button copies the help address.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class MessageDialogTest {
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) return (AbstractButton) component;
            // Searches depth-first; a match inside a nested container is returned by a second call
            // that repeats the search.
            if (component instanceof Container && button((Container) component, text) != null) return button((Container) component, text);
        }
        return null;
    }

    private static String clipboard() throws Exception {
        // Throws if the clipboard holds no text.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    void anErrorOffersHelpAndCopiesItsDetails() throws Exception {
        // showMessage runs on its own thread so the test can go on while the dialog is up.
        new Thread(() -> new MessageDialog(null, null).showMessage(MessageType.ERROR_MESSAGE, "Error - Test", "text",
                "the details", "Copy Error Details")).start();
        Window dialog = Fixtures.awaitWindow("Error - Test");
        EventQueue.invokeAndWait(() -> button(dialog, "Copy Error Details").doClick());
        assertEquals("the details", clipboard());
        // The support-link button is only checked when browsing is unsupported, the case in which
        // the test expects the dialog to offer copying the link.
        if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            EventQueue.invokeAndWait(() -> button(dialog, "Copy Support link").doClick());
            assertEquals("https://help.lumen.example/", clipboard());
        }
        dialog.dispose();
    }
}
