// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.FirebaseMessaging.
// No push service is reached: a subscribed topic is logged.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void; the real method returns a Task<Void>.
     */
    public void subscribeToTopic(String topic) {
        android.util.Log.i("FirebaseMessaging", "subscribeToTopic " + topic);
    }
}
