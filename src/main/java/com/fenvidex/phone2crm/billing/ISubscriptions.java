/*
 * Buys or checks a subscription by sku, then reports the expiry date.
 */
package com.fenvidex.phone2crm.billing;

public interface ISubscriptions {
    void buySubscription(String sku);

    void checkSubscription();

    void onEndConnection(String expiredDate);
}
