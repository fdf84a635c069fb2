package local.loader;

public final class BuildConfig {
    public static final Channel buildType = Channel.LIVE;
}
