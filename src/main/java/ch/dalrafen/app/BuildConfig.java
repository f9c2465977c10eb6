package ch.dalrafen.app;

public final class BuildConfig {
    public static final boolean DEBUG           = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID  = "ch.dalrafen.app";
    public static final String  BUILD_TYPE      = "debug";
    public static final int     VERSION_CODE    = 1;
    public static final String  VERSION_NAME    = "1.0";
    public static final String  SERVER_URL      = "https://gtd.example/gtd/login.html";
}
