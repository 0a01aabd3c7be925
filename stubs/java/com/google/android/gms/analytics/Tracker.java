// Stand-in for Google Analytics (play-services-analytics): com.google.android.gms.analytics.Tracker.
// send() logs and counts each hit; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final int configResId;
    private int hits;
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public synchronized void send(Map<String, String> params) {
        android.util.Log.i("Analytics", "hit " + params);
        hits++;
    }

    @Override
    public synchronized String toString() {
        return "Tracker{config=0x" + Integer.toHexString(configResId) + ", adId=" + advertisingIdCollection
                + ", hits=" + hits + "}";
    }
}
