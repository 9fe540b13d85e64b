package kr.co.fendarix.kyocharo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "kr.co.fendarix.kyocharo";
    public static final String BUILD_TYPE = "release";
    // Fields from default config.
    public static final String VERSION_NAME = "2.6.8";
    public static final int VERSION_CODE = 72;
}
