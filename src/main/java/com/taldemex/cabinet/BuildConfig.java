package com.taldemex.cabinet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.morf4you.clientsservices";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "clientsservices";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String BRAND_KEY = "clientsservices";
    public static final String BRAND_NAME = "Клиенты Услуги";
}
