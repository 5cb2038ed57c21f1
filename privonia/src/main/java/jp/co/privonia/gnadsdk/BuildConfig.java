package jp.co.privonia.gnadsdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "jp.co.privonia.gnadsdk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "8.7.3";
}
