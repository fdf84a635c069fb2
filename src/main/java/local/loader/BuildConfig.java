package local.loader;

public final class BuildConfig {
    public static final BuildType buildType = BuildType.LIVE;
}
