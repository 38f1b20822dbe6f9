package com.dalteno.widgetmetal02;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalteno.widgetmetal02";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.11.2";
  public static final int VERSION_CODE = 30;
}
