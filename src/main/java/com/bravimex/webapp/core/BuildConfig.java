package com.bravimex.webapp.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bravimex.games.dungeoninfinity";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dungeoninfinityGplay";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.6.1";
    public static final String FLAVOR_app = "dungeoninfinity";
    public static final String FLAVOR_market = "gplay";
}
