/*
 * Holds the build number, 9, as a compile-time constant; classes reading it get the value copied
 * in at compile time, so they must be recompiled to see a change.
 */
package local.loader;

public class Version {
    public static final int BUILD_VERSION = 9;
}
