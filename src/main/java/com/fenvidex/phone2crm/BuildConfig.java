package com.fenvidex.phone2crm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenvidex.phone2crm.pipedrive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "CallTrackerForPipedriveCRM";
    public static final int VERSION_CODE = 1047;
    public static final String VERSION_NAME = "2.3.154";
}
