package fenrelia.locker.bottombar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fenrelia.locker.bottombar.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "withAds";
    public static final int VERSION_CODE = 88;
    public static final String VERSION_NAME = "4.11.22";
}
