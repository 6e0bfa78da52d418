package com.ixdarex.android.apps.mobile_key;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ixdarex.android.apps.mobile_key";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 221271;
  public static final String VERSION_NAME = "5.7.0.rc07";
}
