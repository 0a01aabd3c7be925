// Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.BillingClient.
// The store answers UNPAID: it has no purchases, and a purchase flow ends without one (the
// listener gets USER_CANCELED and a null list). It serves the four subscription SKUs from a
// small catalogue. Callbacks are posted to the main looper, as the real client does.
// Tests only: recordPurchaseForTest(sku, purchaseTime) records a purchase (as if paid in the
// store's dialog) that queryPurchases then returns as PURCHASED, and that a purchase flow for that
// SKU reports (OK) while it is not acknowledged; clearPurchasesForTest() forgets them. No app code
// calls either.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    /**
     * Only SUBS is defined; the real library also has INAPP.
     */
    public interface SkuType {
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int SERVICE_DISCONNECTED = -1;
    }

    // sku -> price: the catalogue of the store
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("montly_subs", "$4.99");
        CATALOGUE.put("three_month_subs", "$12.99");
        CATALOGUE.put("six_month_subs", "$23.99");
        CATALOGUE.put("yearly_subs", "$44.99");
    }

    private static final List<Purchase> PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the real builder keeps it to bind to the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the store records a purchase of sku; queryPurchases returns it as PURCHASED. */
    public static Purchase recordPurchaseForTest(String sku, long purchaseTime) {
        synchronized (PURCHASES) {
            Purchase p = new Purchase(sku, purchaseTime, "GPA.standin-" + (PURCHASES.size() + 1),
                    UUID.randomUUID().toString());
            PURCHASES.add(p);
            return p;
        }
    }

    /** Test hook: the store forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        synchronized (PURCHASES) {
            PURCHASES.clear();
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Always finishes setup with OK and binds no service; the real client can fail setup or
        // report onBillingServiceDisconnected later.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        if (!ready) {
            post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onSkuDetailsResponse(disconnected(), null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.getSkuType())) {
            for (String sku : params.getSkusList()) {
                String price = CATALOGUE.get(sku);
                if (price != null) {
                    details.add(new SkuDetails(sku, SkuType.SUBS, price));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * The flow is shown and the user leaves it without paying: USER_CANCELED, no purchases; only a
     * purchase a test recorded for this SKU (not yet acknowledged) comes back as paid.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        Purchase paid = null;
        synchronized (PURCHASES) {
            for (Purchase p : PURCHASES) {
                if (!p.isAcknowledged() && params.getSkuDetails() != null
                        && p.getSku().equals(params.getSkuDetails().getSku())) {
                    paid = p;
                }
            }
        }
        final List<Purchase> purchases = paid == null ? null : Arrays.asList(paid);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (purchases == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        List<Purchase> list = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (PURCHASES) {
                list.addAll(PURCHASES);
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (PURCHASES) {
                for (Purchase p : PURCHASES) {
                    if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
                        p.acknowledge();
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets nothing, so build() never requires it, unlike the real library, which throws when
         * pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
