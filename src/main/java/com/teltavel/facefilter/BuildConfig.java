package com.teltavel.facefilter;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.teltavel.facefilter";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 99;
    public static final String VERSION_NAME = "6.0.4";
}
