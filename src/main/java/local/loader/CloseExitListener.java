/*
 * Ends the JVM with exit status 0 as soon as a window this listener is registered on starts
 * closing, without waiting for the close to finish.
 */
package local.loader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseExitListener extends WindowAdapter {
    private Application application;

    CloseExitListener(final Application application) {
        super();
        this.application = application;
    }

    @Override
    public final void windowClosing(final WindowEvent event) {
        System.exit(0);
    }
}
