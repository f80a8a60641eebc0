package edu.byu.scriptures;

public final class BuildConfig {
  public static final String APPLICATION_ID = "edu.byu.scriptures";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "2.9.23";
  public static final int VERSION_CODE = 77;
}
