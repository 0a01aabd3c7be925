// Stand-in for google-api-client-android:
// com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.
// No Google sign-in here: with an account selected, each request gets the header
// "Authorization: Bearer standin-<account>", which the Drive stand-in (AndroidHttp's transport)
// accepts; with no account the header is left out and the stand-in answers 401.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private String accountName;

    private GoogleAccountCredential() {
    }

    /**
     * Context and scopes are ignored, and setBackOff drops its argument, whereas the library uses
     * all three when fetching tokens.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = TextUtils.isEmpty(accountName) ? null : accountName;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (accountName != null) {
            request.getHeaders().setAuthorization("Bearer standin-" + accountName);
        }
    }
}
