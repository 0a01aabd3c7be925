package com.fenvidex.phone2crm.tools;

import android.text.TextUtils;

import com.fenvidex.phone2crm.Phone2CrmApplication;

import org.json.JSONObject;

/**
 * Settings pinned by the corporate key's configuration, e.g. {"rule":"3","save_record":true}.
 * A pinned key allows only its value; keys that are not pinned can be changed freely. The
 * configuration is kept in the "Prefs" file under "corporate_settings".
 */
public class CorporateSets {
    private static final String TAG = "CorporateSets";
    private static final String PREF_KEY = "corporate_settings";

    public static void setAllSetting(JSONObject config) {
        Prefs.saveStringPrefsByKey(Phone2CrmApplication.getAppContext(), PREF_KEY, config.toString());
    }

    public static void clearSetting() {
        Prefs.deletePrefsByKey(Phone2CrmApplication.getAppContext(), PREF_KEY);
    }

    /**
     * The stored configuration as JSON text, "" when there is none.
     */
    public static String getSetting() {
        return Prefs.getStringPrefsByKey(Phone2CrmApplication.getAppContext(), PREF_KEY);
    }

    /**
     * False when the configuration pins key to another value. A value of the form
     * "<visible choices> <choice>" (the "save_to" account type, e.g. "012 1") is checked by its
     * choice, and a pin that is not among the visible choices cannot apply, so it allows any.
     */
    public static boolean isAllowChange(String key, String value) {
        String setting = getSetting();
        if (TextUtils.isEmpty(setting)) return true;
        try {
            JSONObject config = new JSONObject(setting);
            if (!config.has(key)) return true;
            String pinned = String.valueOf(config.get(key));
            int space = value.indexOf(' ');
            if (space >= 0) {
                if (!value.substring(0, space).contains(pinned)) return true;
                value = value.substring(space + 1);
            }
            boolean allow = pinned.equals(value);
            if (!allow) Log.d(TAG, String.format("isAllowChange %s=%s denied, pinned %s", key, value, pinned));
            return allow;
        } catch (Exception e) {
            Log.e(TAG, "isAllowChange E: " + e.getMessage());
            return true;
        }
    }
}
