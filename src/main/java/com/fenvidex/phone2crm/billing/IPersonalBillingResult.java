/*
 * A narrower set with no corporate results; the subscription result carries optional extra data
 * instead of an expiry date.
 */
package com.fenvidex.phone2crm.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Results of Subscriptions for the personal paywall.
 */
public interface IPersonalBillingResult {
    void onSubscriptionResult(@Nullable String additionalData);

    void onSubscriptionDetail(List<SkuDetails> skuDetails);
}
