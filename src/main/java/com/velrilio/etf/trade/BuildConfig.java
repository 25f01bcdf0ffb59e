package com.velrilio.etf.trade;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velrilio.etf.trade";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14231946;
  public static final String VERSION_NAME = "2.5.0";
}
