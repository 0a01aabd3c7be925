/*
 * Shared constants for the app: the runtime permission list requested at start, the preference key
 * that decides whether logs go with the support mail, and the folder name used when uploading log
 * archives. All values are static final, and the class has no state.
 */
package com.fenvidex.phone2crm.util;

import android.Manifest;

public class Constants {

    /** Permissions asked for on start (call log, contacts, accounts, phone state). */
    public static final String[] PERMISSIONS_REQUIRED = new String[]{
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_PHONE_STATE
    };

    /** Preference key (boolean, default true): attach logs to the support mail. */
    public static final String SEND_WITH_LOGS = "sendwithlogs";

    /** Upload folder for log archives. */
    public static final String BUCKET_SUB_DIR_LOGS = "logs";
}
