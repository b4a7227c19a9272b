package com.android.billingclient.api;

/** Stand-in for Google Play Billing's SKU details (see BillingClient). */
public class SkuDetails {
    private final String sku;

    /**
     * Takes the SKU itself; the library parses it from JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
