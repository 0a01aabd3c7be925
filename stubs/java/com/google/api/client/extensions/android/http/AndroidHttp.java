// Stand-in for google-http-client-android: com.google.api.client.extensions.android.http.AndroidHttp.
// The transport it hands out is the in-process Google Drive v3 stand-in
// (com.fenvidex.standin.DriveStandInTransport), so the real Drive client runs end to end here.
package com.google.api.client.extensions.android.http;

import com.fenvidex.standin.DriveStandInTransport;
import com.google.api.client.http.HttpTransport;

public class AndroidHttp {

    public static HttpTransport newCompatibleTransport() {
        return new DriveStandInTransport();
    }
}
