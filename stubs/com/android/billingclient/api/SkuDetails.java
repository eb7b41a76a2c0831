package com.android.billingclient.api;

/** Stand-in for Play Billing's SkuDetails: a SKU's price. */
public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Takes fields here, while Play Billing's SkuDetails is built from the store's JSON string.
     */
    SkuDetails(String sku, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails(sku=" + sku + ", priceAmountMicros=" + priceAmountMicros + ", currency=" + priceCurrencyCode + ")";
    }
}
