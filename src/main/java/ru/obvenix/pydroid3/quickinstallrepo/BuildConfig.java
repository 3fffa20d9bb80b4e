package ru.obvenix.pydroid3.quickinstallrepo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.obvenix.pydroid3.quickinstallrepo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 1015;
  public static final String VERSION_NAME = "3.0";
  public static final int OBB_VERSION_CODE = 1014;
}
