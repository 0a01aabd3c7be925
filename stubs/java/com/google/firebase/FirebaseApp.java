// Stand-in for Firebase core: com.google.firebase.FirebaseApp. Initializing logs the call; there is
// no Firebase project behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Always yields an instance, whereas the library returns null when no Firebase options are
     * found in the app's resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            android.util.Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
            instance = new FirebaseApp();
        }
        return instance;
    }
}
