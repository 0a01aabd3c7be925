// Stand-in for Firebase Crashlytics: com.google.firebase.crashlytics.FirebaseCrashlytics.
// log() writes the message to logcat (tag "Crashlytics") and keeps the last 200 in memory
// (getLogs() lets a test read them); nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final int MAX = 200;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logs = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String msg) {
        android.util.Log.i("Crashlytics", msg);
        logs.add(msg);
        if (logs.size() > MAX) {
            logs.remove(0);
        }
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
