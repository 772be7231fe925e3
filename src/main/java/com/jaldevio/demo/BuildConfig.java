package com.jaldevio.demo;

/** Provides build-time constants needed by classes in this package. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jaldevio.demo";
  public static final String UPDATE_KEY = "YOUR_UPDATE_KEY";
  public static final String VERSION_NAME = "1.8";
  public static final int VERSION_CODE = 9;
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
