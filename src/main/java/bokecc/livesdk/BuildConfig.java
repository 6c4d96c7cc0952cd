package bokecc.livesdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "bokecc.livesdk";
  @Deprecated
  public static final String APPLICATION_ID = "bokecc.livesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 392;
  public static final String VERSION_NAME = "3.9.2";
}
