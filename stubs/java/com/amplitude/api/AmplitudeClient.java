// Stand-in for Amplitude's classic Android SDK 2.x: com.amplitude.api.AmplitudeClient.
// Records the API key and whether foreground tracking is on; no events are sent.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

public class AmplitudeClient {
    private String apiKey;
    private boolean foregroundTracking;

    AmplitudeClient() {
    }

    public synchronized AmplitudeClient initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public synchronized AmplitudeClient enableForegroundTracking(Application app) {
        foregroundTracking = true;
        return this;
    }

    public synchronized String getApiKey() {
        return apiKey;
    }

    public synchronized boolean isForegroundTracking() {
        return foregroundTracking;
    }
}
