package com.belvovio.ddna;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvovio.uanataca";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uanataca";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.4.1";
  public static final Class[] ADAPTERS = new Class[] {};
  public static final byte[] API_KEY = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public static final String VOL_PASSWORD = com.belvovio.ddna.Constants.gnr();
  public static final String VOL_URL = com.belvovio.ddna.Constants.nativeVolUrl();
  public static final String VOL_USERNAME = com.belvovio.ddna.Constants.nativeVolUsername();
}
