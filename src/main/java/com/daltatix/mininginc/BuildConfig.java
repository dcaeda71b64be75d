package com.daltatix.mininginc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltatix.mininginc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 688;
  public static final String VERSION_NAME = "1.20.16";
}
