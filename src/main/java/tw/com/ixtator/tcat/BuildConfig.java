package tw.com.ixtator.tcat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "tw.com.ixtator.tcat";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 11036;
    public static final String VERSION_NAME = "1.1.0.3.6";
}
