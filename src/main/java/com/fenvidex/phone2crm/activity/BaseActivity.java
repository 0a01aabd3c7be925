/*
 * Gives every screen built on it the application's default analytics tracker, fetched in onCreate;
 * subclasses must call super.onCreate first, since mTracker is null until then.
 */
package com.fenvidex.phone2crm.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.google.android.gms.analytics.Tracker;

/**
 * Common base of the app's screens. It holds the analytics tracker that subclasses pass to
 * Prefs.sendStatistic.
 */
public class BaseActivity extends AppCompatActivity {

    protected Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((Phone2CrmApplication) getApplication()).getDefaultTracker();
    }
}
