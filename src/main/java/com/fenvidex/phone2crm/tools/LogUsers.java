package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Sends the user's data (account e-mail, device key, licence key or SKU, CRM type, app info) to
 * the backend's /api/users.
 */
public class LogUsers extends AsyncTask<Void, Void, String[]> {
    private static final String TAG = "LogUsers";
    private final Context context;
    private final String email;
    private final String userKey;
    private final String key;
    private final String typeCrm;
    private final String appInfo;

    public LogUsers(Context context, String email, String userKey, String key, String typeCrm, String appInfo) {
        this.context = context.getApplicationContext();
        this.email = email;
        this.userKey = userKey;
        this.key = key;
        this.typeCrm = typeCrm;
        this.appInfo = appInfo;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        return Utils.postFormToBackend(context, "/api/users", "email", email, "user_key", userKey,
                "key", key, "crm", typeCrm, "app_info", appInfo);
    }

    @Override
    protected void onPostExecute(String[] res) {
        Log.d(TAG, "users: " + (res == null ? "no answer" : res[0] + " " + res[1]));
    }
}
