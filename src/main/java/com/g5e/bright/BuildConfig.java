package com.g5e.bright;

public final class BuildConfig {
  public static final boolean DEBUG = (Boolean.parseBoolean("false"));
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_DATE = "Jun 18 2026 06:28:29";
  public static final String LIBRARY_PACKAGE_NAME = "com.g5e.bright";
  public static final String FLAVOR = "stub";
}
