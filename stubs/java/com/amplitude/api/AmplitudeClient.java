// Stand-in for Amplitude's classic Android SDK 2.x: com.amplitude.api.AmplitudeClient.
// Logs what it is given; no events are sent.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

public class AmplitudeClient {

    AmplitudeClient() {
    }

    public AmplitudeClient initialize(Context context, String apiKey) {
        android.util.Log.i("Amplitude", "initialize " + apiKey);
        return this;
    }

    /**
     * Registers no activity lifecycle callbacks on app, unlike the real client.
     */
    public AmplitudeClient enableForegroundTracking(Application app) {
        android.util.Log.i("Amplitude", "enableForegroundTracking");
        return this;
    }
}
