// Stand-in for Google Analytics (play-services-analytics): com.google.android.gms.analytics.Tracker.
// send() records each hit (getHits() lets a test read them); nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private boolean advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public synchronized void send(Map<String, String> params) {
        hits.add(new HashMap<>(params));
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }

    @Override
    public synchronized String toString() {
        return "Tracker{config=0x" + Integer.toHexString(configResId) + ", adId=" + advertisingIdCollection
                + ", hits=" + hits.size() + "}";
    }
}
