package net.pritemex.phoenixthreeledscale;

// Auto-generated file. Do not modify.
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.pritemex.phoenixthreeledscale";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.1.0";
}
