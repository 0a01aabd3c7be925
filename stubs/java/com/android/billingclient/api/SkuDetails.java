// Stand-in for Google Play Billing Library 3.x: com.android.billingclient.api.SkuDetails
// (one entry of the stand-in store's catalogue).
package com.android.billingclient.api;

/**
 * Keeps only id, type and price, whereas the library's class is built from a full JSON record and
 * offers many more getters.
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: {\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}";
    }
}
