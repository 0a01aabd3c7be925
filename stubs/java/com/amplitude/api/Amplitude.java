// Stand-in for Amplitude's classic Android SDK 2.x: com.amplitude.api.Amplitude.
package com.amplitude.api;

public class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
