// Stand-in for Google Play Billing Library 3's SkuDetails (see BillingClient). The stand-in has
// no price list, so the price is empty.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku;
    }
}
