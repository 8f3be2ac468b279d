package io.github.quatetix.mail;

/**
 * The Aurora android application's build configuration.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.quatetix.mail";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "0.2.21";

}
