/*
 * Shows a fixed about screen, filling one text view with the app name and another with the build's
 * version name inserted into the act_version format string.
 */
package com.fenvidex.phone2crm.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fenvidex.phone2crm.BuildConfig;
import com.fenvidex.phone2crm.R;

/**
 * Shows the app name and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView nameTv = findViewById(R.id.about_name_tv);
        nameTv.setText(R.string.app_name);
        TextView versionTv = findViewById(R.id.about_version_tv);
        versionTv.setText(getString(R.string.act_version, BuildConfig.VERSION_NAME));
    }
}
