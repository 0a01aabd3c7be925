// Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.BillingResult.
package com.android.billingclient.api;

/**
 * Holds only a response code, while the library's BillingResult also carries a debug message
 * readable through getDebugMessage().
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
