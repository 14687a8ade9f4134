package com.fenmero.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenmero.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "masterMinApi21Free";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String FLAVOR_mode = "master";
  public static final String FLAVOR_api = "minApi21";
  public static final String FLAVOR_plan = "free";
  public static final String BUILD_DATE = "2023-08-24T04:15:11.899565Z";
}
