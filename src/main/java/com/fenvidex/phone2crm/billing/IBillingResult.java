/*
 * Callbacks for a billing screen: a subscription expiry date, the product details, and a corporate
 * block with its response.
 */
package com.fenvidex.phone2crm.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Results of Subscriptions and Corporate for the billing screen.
 */
public interface IBillingResult {
    void onSubscriptionResult(String expiredDate);

    void onSubscriptionDetail(List<SkuDetails> details);

    void onCorporateResult(String block, String response);
}
