package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing 2.x (a billing service, not rebuilt here). It connects, prices the
 * SKUs asked about from the store catalog the stand-in API server lists (system property
 * {@code billing.catalog}, default http://127.0.0.1:8089/billing/catalog), and answers unpaid: a
 * launched billing flow ends as cancelled by the user. Only a test's own call to
 * {@link #deliverPurchase} makes it deliver a purchase.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    private static PurchasesUpdatedListener lastListener;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        lastListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or without enablePendingPurchases, whereas Play Billing
         * 2.x's build throws IllegalArgumentException in those cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports setup OK on the main thread without reaching any service, so
     * onBillingServiceDisconnected never fires here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** Prices the SKUs from the catalog, off the main thread as the real service answers. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        new Thread(() -> {
            try (InputStream in = new URL(System.getProperty("billing.catalog", "http://127.0.0.1:8089/billing/catalog")).openStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                JSONArray catalog = new JSONArray(text.toString("UTF-8"));
                List<SkuDetails> details = new ArrayList<>();
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject item = catalog.getJSONObject(i);
                    if (params.getSkusList().contains(item.getString("sku"))) {
                        details.add(new SkuDetails(item.getString("sku"), item.getLong("priceAmountMicros"), item.getString("currency")));
                    }
                }
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            } catch (Exception e) {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, String.valueOf(e)), null);
            }
        }).start();
    }

    /** No payment is taken here: the flow ends as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "No billing here."), null));
        return result;
    }

    /**
     * Answers OK at once on the caller's thread without contacting any store, whereas Play Billing
     * acknowledges asynchronously through the store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    /** For tests only: delivers a completed purchase to the app's listener, as the store would. */
    public static void deliverPurchase(String sku, String purchaseToken) {
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(new Purchase(sku, purchaseToken));
        lastListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }
}
