package com.velvilia.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velvilia.player";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "mobile";
    public static final Boolean IS_MOBILE = true;
    public static final String VELVILIA_API_URL = "https://panel.example/";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";
}
