package org.evvonor.recompiled;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.evvonor.recompiled";
    public static final int SHADER_CACHE_MIN_VERSION = 5;
    public static final int SHADER_CACHE_VERSION = 11;
    public static final String BUILD_DATE = "2026-12-05";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String GIT_BRANCH = "master";
    public static final String GIT_COMMIT = "3f9d063";
    public static final String GIT_DATE = "2026-12-05";
    public static final String GIT_VERSION = "v0.4.6-2-g3f9d063";
    public static final String REPOSITORY_URL = "https://github.com/example-dev/asuras-wrath-recomp";
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "0.4.6-2-g3f9d063";
}
