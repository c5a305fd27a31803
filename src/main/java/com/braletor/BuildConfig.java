package com.braletor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean RC = false;
  public static final String APPLICATION_ID = "com.bradedex.msjjts.yofun.mumu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yofunG5gameJavanative";
  public static final String FLAVOR_channel = "yofun";
  public static final String FLAVOR_game = "g5game";
  public static final String FLAVOR_gametype = "javanative";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.0";
  public static final String CLASS_NAME = "WXEntryActivity";
  public static final String CLASS_PATH = "com.bradedex.msjjts.yofun.mumu.wxapi";
  public static final String SUPER_CLASS_NAME = "";
  public static final String SUPER_CLASS_PATH = "";
  public static final String VENDOR = "yofun";
}
