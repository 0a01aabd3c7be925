// Stand-in for Firebase Instance ID (old firebase-iid): com.google.firebase.iid.FirebaseInstanceId.
// getToken() answers a token made once per process (a random UUID).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike the real getToken() before registration.
     */
    public String getToken() {
        return token;
    }
}
