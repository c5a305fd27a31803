package com.g5e.ads;

public final class BuildConfig {
  public static final boolean DEBUG = (Boolean.parseBoolean("false"));
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "Sep 23 2026 14:55:29";
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.ads";
}
