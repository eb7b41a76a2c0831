package com.android.billingclient.api;

/** Stand-in for Play Billing's Purchase: a purchased SKU and its token. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Fixed here, as is isAcknowledged's false, whereas Play Billing reads both from the
     * purchase's data.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return false;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", purchaseToken=" + purchaseToken + ")";
    }
}
