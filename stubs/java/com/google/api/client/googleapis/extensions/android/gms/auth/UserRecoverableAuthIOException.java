// Stand-in for google-api-client-android:
// com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
// (the user must act, e.g. grant access, before the request can go on).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

/**
 * Lacks the library's getIntent() and its constructor wrapping the auth exception.
 */
public class UserRecoverableAuthIOException extends IOException {
}
