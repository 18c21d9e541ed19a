package org.cyberix.android.app.smart_home;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.cyberix.android.app.smart_home";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cyberix";
  public static final int VERSION_CODE = 116058;
  public static final String VERSION_NAME = "1.16.58";
}
