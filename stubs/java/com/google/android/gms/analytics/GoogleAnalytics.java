// Stand-in for Google Analytics (play-services-analytics): com.google.android.gms.analytics.GoogleAnalytics.
// Trackers record their hits in memory; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The resource id is only stored; unlike the library, no tracker settings are read from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
