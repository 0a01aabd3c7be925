/*
 * Checks on a background thread whether the configured CRM accepts the stored login, then on the
 * UI thread hides the spinner and shows an online or offline label in a matching color. A missing
 * CRM config, or any exception from verifyLogin, counts as offline, so the screen always leaves
 * the checking state.
 */
package com.fenvidex.phone2crm.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.EntityBaseConfig;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Tests whether the CRM answers with the saved credentials and shows online or offline.
 */
public class ConnectionActivity extends BaseActivity {
    private static final String TAG = "ConnectionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        final TextView statusTv = findViewById(R.id.conn_status_tv);
        final ProgressBar progressBar = findViewById(R.id.conn_pb);
        statusTv.setText(R.string.act_checking_connection);

        // Read on the UI thread before the worker starts; the worker passes the application
        // context, not the activity, to the network call.
        final EntityBaseConfig crm = CrmData.getConfigureCRM();
        final Context appContext = getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = crm != null && crm.verifyLogin(appContext);
            } catch (Exception e) {
                Log.e(TAG, "verifyLogin E: " + e.getMessage());
            }
            // Copied into a final local because the UI lambda can only capture effectively final
            // values, and ok is reassigned in the try.
            final boolean online = ok;
            runOnUiThread(() -> {
                Log.d(TAG, "online: " + online);
                progressBar.setVisibility(View.GONE);
                statusTv.setText(String.format("%s %s", getString(R.string.login_status),
                        getString(online ? R.string.online : R.string.offline)));
                statusTv.setTextColor(getResources().getColor(
                        online ? R.color.onlineStatusColor : R.color.offlineStatusColor));
            });
        }).start();
    }
}
