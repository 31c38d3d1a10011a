package com.torvalix.xlapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvalix.xlapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 300;
  public static final String VERSION_NAME = "3.0.0";
  public static final boolean REMOTE_TEAM = false;
  public static final boolean SHOW_WIFI_LOG = true;
  public static final boolean STORE_CRASH = true;
}
