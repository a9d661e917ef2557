package com.dordevex.buyu.nativeapp;

/**
 * Static runtime configuration for the native wrapper.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.buyu.native";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 30100;
  public static final String VERSION_NAME = "3.1.0";
  public static final String UA_SUFFIX = "BuyuAndroidShell/3.1";
  public static final String PLATFORM_QUERY = "android";

  public static final String GAME_URL = "https://game.example/";
  public static final String PUBLIC_BASE_URL = "https://game.example/";
  public static final String API_BASE_URL = "https://game.example/";
  public static final String BRIDGE_NAME = "BuyuNative";

  public static final boolean ALLOW_CLEARTEXT = true;
  public static final boolean KEEP_SCREEN_ON = true;
  public static final boolean IMMERSIVE = true;

  // WeChat Open SDK AppID.
  public static final String WECHAT_APP_ID = "";
}
