// Stand-in for Firebase Crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics.
// log() writes the message to logcat (tag "Crashlytics"); nothing is sent anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Real Crashlytics attaches it to the next crash report.
     */
    public void log(String msg) {
        android.util.Log.i("Crashlytics", msg);
    }
}
