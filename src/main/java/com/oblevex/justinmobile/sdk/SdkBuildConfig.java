/*
 * Build constants; as compile-time constants, they are copied into any calling code when it is
 * compiled.
 */
package com.oblevex.justinmobile.sdk;

public final class SdkBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblevex.justinmobile.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  /**
   * Integer build number paired with VERSION_NAME.
   */
  public static final int VERSION_CODE = 20100900;
  public static final String VERSION_NAME = "2.1.0";
}
