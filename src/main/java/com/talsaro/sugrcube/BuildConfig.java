package com.talsaro.sugrcube;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsaro.sugrcube.product";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 20170118;
  public static final String VERSION_NAME = "3.0.5";
  public static final boolean AUTO_UPDATE = true;
  public static final boolean LOG_DEBUG = false;
}
