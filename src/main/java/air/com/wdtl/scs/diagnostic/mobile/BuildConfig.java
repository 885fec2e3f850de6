package air.com.wdtl.scs.diagnostic.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.wdtl.scs.diagnostic.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5033007;
  public static final String VERSION_NAME = "5.33.7";
}
