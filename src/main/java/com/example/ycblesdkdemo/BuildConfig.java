package com.example.ycblesdkdemo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "Com.Aifamzhijie.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "aifamhstyle";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.10-aifam-hstyle";
    public static final String APP_BRAND = "AiFam";
    public static final boolean H_STYLE_UI = true;
}
