package com.taldemex.cabinet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.morf4you.${brand.key}";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "${brand.key}";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String BRAND_KEY = "${brand.key}";
    public static final String BRAND_NAME = "${brand.name}";
}
