package api.app.pingtoolkit;

public final class BuildConfig {
    public static final String APPLICATION_ID = "api.app.pingtoolkit";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "4.0";
}
