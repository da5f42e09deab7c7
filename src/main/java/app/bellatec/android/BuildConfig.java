package app.bellatec.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.bellatec.android.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.1";
    public static final int VERSION_CODE = 10;
    public static final String WEBSITE_URL = "https://player.example/";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
