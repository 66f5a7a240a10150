package cn.com.torleren.xiaohe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.com.torleren.xiaohe";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1203;
  public static final String VERSION_NAME = "1.2.03";
}
