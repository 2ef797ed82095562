package app.subreader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.subreader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3.4";
  public static final int VERSION_CODE = 6030400;
}
