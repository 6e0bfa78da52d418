package com.ixdarex.android.apps.mobile_key;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdarex.android.apps.mobile_key";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 208233;
  public static final String VERSION_NAME = "5.7.0.rc01";
}
