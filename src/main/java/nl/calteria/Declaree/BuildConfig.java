package nl.calteria.Declaree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.calteria.Declaree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "declaree";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "3.5.13";
}
