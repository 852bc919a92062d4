// Stand-in for Google Play Billing's SkuDetails: no Play Store catalogue here, so it carries only
// the SKU id and type that were asked for.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String type;

    /**
     * The library's SkuDetails is built from a JSON string; this one takes only the id and type.
     */
    public SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + type + ")";
    }
}
