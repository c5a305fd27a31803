package com.g5e.KD;

public final class BuildConfig {
  public static final boolean DEBUG = (Boolean.parseBoolean("false"));
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "Nov 04 2026 11:42:53";
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.KD";
}
