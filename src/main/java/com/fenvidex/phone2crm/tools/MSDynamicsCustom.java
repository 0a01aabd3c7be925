package com.fenvidex.phone2crm.tools;

import android.content.Context;

import org.json.JSONArray;

/**
 * Dynamics custom fields. Dynamics is not this build's CRM, so the request always fails.
 */
public class MSDynamicsCustom {
    private static final String TAG = "MSDynamicsCustom";

    /**
     * null means the request failed.
     */
    public static JSONArray listCustomFields(Context context) {
        Log.e(TAG, "listCustomFields: Dynamics is not available in this build");
        return null;
    }
}
