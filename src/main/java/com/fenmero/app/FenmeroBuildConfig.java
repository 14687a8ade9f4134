/*
 * Compile-time switches for optional integrations and features, together with related keys,
 * splash, backup and online-update settings. Being static final primitives and strings, they are
 * inlined into the code that reads them, so changing a value takes effect only after that code is
 * recompiled.
 */
package com.fenmero.app;

public final class FenmeroBuildConfig {

  public static final boolean         DEBUG_BUILD = false;

  public static final String          BUILD_UUID = "9e1e68bc-2262-4067-927b-b583ae32f72c";
  /**
   * Every integration switch from here through SHUFOO_ENABLED is false in this build.
   */
  public static final boolean         GOOGLE_MAPS_ENABLED = false;
  public static final boolean         GEOPLA_BACKGROUND_SERVICE_ENABLED = false;
  public static final boolean         GOOGLE_PLAY_SERVICES_ENABLED = false;
  public static final boolean         GCM_ENABLED = false;
  public static final boolean         FIREBASE_MESSAGING_ENABLED = false;
  public static final boolean         FIREBASE_IN_APP_MESSAGING_ENABLED = false;
  public static final boolean         REPRO_ENABLED = false;
  public static final String          REPRO_APP_TOKEN = "";
  public static final boolean         LIVEPASS_ENABLED = false;
  public static final String          LIVEPASS_API_KEY = "";
  public static final String          LIVEPASS_APP_SECRET = "";
  public static final boolean         IBEACON_ENABLED = false;
  public static final boolean         BLEUCODE_ENABLED = false;
  public static final boolean         POPINFO_ENABLED = false;
  public static final boolean         OMOTENASHI_GUIDE_SDK_ENABLED = false;
  public static final boolean         SOUND_UD_ENABLED = false;
  public static final boolean         SHUFOO_ENABLED = false;

  public static final boolean         ADVANCED_PLAN = false;

  public static final boolean         SHOW_SPLASH_SCREEN = true;
  /**
   * Returned by BaseApplication.getSplashScreenTimeout; 1000L milliseconds is one second.
   */
  public static final long            SPLASH_SCREEN_TIMEOUT_MSEC = 1000L;

  /**
   * App backup is allowed while ANDROID_BACKUP_SERVICE_ENABLED stays false.
   */
  public static final boolean         ALLOW_BACKUP = true;
  public static final boolean         ANDROID_BACKUP_SERVICE_ENABLED = false;

  public static final boolean         IDFA_ENABLED = false;

  public static final String          GCM_SENDER_ID = "";
  public static final String          GEOPLA_API_KEY = "";

  public static final String          IBEACON_PROVIDER_AUTHORITY = "";
  public static final String          BLEUCODE_PROVIDER_AUTHORITY = "";

  /**
   * The one online option turned on here; the two strings below belong with it.
   */
  public static final boolean         ONLINE_UPDATE_ENABLED = true;
  public static final String          CONTENTS_UPDATE_URL = "https://contents-api.execute-api.ap-northeast-1.amazonaws.com/prod/contents/update";
  public static final String          CONTENTS_UPDATE_IDENTITY_ID = "ap-northeast-1:5d0c2b1e-7a43-4f8e-9c61-3b2f0e8d4a17";

}
