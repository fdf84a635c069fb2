/*
 * An error handler that discards every failure; PreferenceLoader passes it to the data directory
 * lookup.
 */
package local.loader;

final class SilentErrorHandler implements ErrorHandler {
    private PreferenceLoader loaderThread;

    SilentErrorHandler(PreferenceLoader preferenceLoader) {
        this.loaderThread = preferenceLoader;
    }

    @Override
    public final void err(Throwable t) {
    }
}
