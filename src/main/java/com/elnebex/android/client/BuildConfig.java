package com.elnebex.android.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telenor.space.elnebex.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "telenor";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "2.0.2";
}
