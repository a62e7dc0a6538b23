package com.bellador.wyh;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellador.wyh";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26061001;
  public static final String VERSION_NAME = "1.6.10";
  public static final String UTSVersion = "39333930333433";
  public static final String OAK = "YOUR_OAK";
}
