// Stand-in for the Google Play Billing service, used to run the modules here (no real store).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A store where nothing is paid. Connecting succeeds; product queries answer every requested id
 * with one plain price ($0.99; subscriptions one monthly phase); nothing is owned; a purchase
 * flow ends as cancelled by the user. Only a test's own call (setOwnedPurchases,
 * setNextPurchaseResult) can make a purchase owned or paid.
 *
 * Every listener is called later on the main looper, never on the caller's thread.
 * isFeatureSupported(FeatureType.PRODUCT_DETAILS) answers FEATURE_NOT_SUPPORTED when the system
 * property "billing.productDetails" is "false" (read at each call), so the app falls back to the
 * SKU API; otherwise OK.
 */
public final class BillingClient {
    private static final long PRICE_MICROS = 990000L;
    private static final String FORMATTED_PRICE = "$0.99";
    private static final String CURRENCY = "USD";
    private static final String MONTHLY = "P1M";

    private static final Object LOCK = new Object();
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static Integer nextPurchaseCode;
    private static List<Purchase> nextPurchases;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub; the library's builder keeps it, and its build throws
     * IllegalArgumentException without one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // ---- For tests only: the only ways to make a purchase owned or paid. ----

    /** For tests only: what queryPurchasesAsync answers for this type ("inapp" or "subs"). */
    public static void setOwnedPurchases(String type, List<Purchase> purchases) {
        synchronized (LOCK) {
            ownedPurchases.put(type, purchases == null ? new ArrayList<>() : new ArrayList<>(purchases));
        }
    }

    /**
     * For tests only: what the next launchBillingFlow delivers to the PurchasesUpdatedListener,
     * instead of USER_CANCELED with no purchases. Used once.
     */
    public static void setNextPurchaseResult(int responseCode, List<Purchase> purchases) {
        synchronized (LOCK) {
            nextPurchaseCode = responseCode;
            nextPurchases = purchases == null ? null : new ArrayList<>(purchases);
        }
    }

    // ---- Connection ----

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers even when not connected here; the library gives SERVICE_DISCONNECTED while the
     * client is not ready.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        if (FeatureType.PRODUCT_DETAILS.equals(feature)) {
            if ("false".equalsIgnoreCase(System.getProperty("billing.productDetails"))) {
                return result(BillingResponseCode.FEATURE_NOT_SUPPORTED,
                        "Product details switched off (billing.productDetails=false)");
            }
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature: " + feature);
    }

    // ---- Product queries ----

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            if (ProductType.SUBS.equals(product.getProductType())) {
                List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                phases.add(new ProductDetails.PricingPhase(MONTHLY, PRICE_MICROS, FORMATTED_PRICE, CURRENCY));
                List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
                offers.add(new ProductDetails.SubscriptionOfferDetails(new ProductDetails.PricingPhases(phases)));
                list.add(new ProductDetails(product.getProductId(), product.getProductType(), null, offers));
            } else {
                list.add(new ProductDetails(product.getProductId(), product.getProductType(),
                        new ProductDetails.OneTimePurchaseOfferDetails(PRICE_MICROS, FORMATTED_PRICE, CURRENCY), null));
            }
        }
        BillingResult result = resultIfReady();
        post(() -> listener.onProductDetailsResponse(result, isOk(result) ? list : new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        String type = params.getSkuType();
        String period = SkuType.SUBS.equals(type) ? MONTHLY : "";
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            list.add(new SkuDetails(sku, type, FORMATTED_PRICE, PRICE_MICROS, CURRENCY, period));
        }
        BillingResult result = resultIfReady();
        post(() -> listener.onSkuDetailsResponse(result, isOk(result) ? list : new ArrayList<>()));
    }

    // ---- Purchases ----

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        queryPurchasesAsync(params.getProductType(), listener);
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        BillingResult result = resultIfReady();
        List<Purchase> list = new ArrayList<>();
        if (isOk(result)) {
            synchronized (LOCK) {
                List<Purchase> owned = ownedPurchases.get(type);
                if (owned != null) {
                    list.addAll(owned);
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result, list));
    }

    /**
     * Returns OK, then tells the PurchasesUpdatedListener USER_CANCELED with no purchases
     * (nothing is paid here), unless a test queued a result with setNextPurchaseResult.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored here: no purchase screen appears and any product
        // gets the same result. The library opens Google Play's purchase screen for the product in
        // params.
        BillingResult result = resultIfReady();
        BillingResult delivered;
        List<Purchase> purchases = null;
        if (!isOk(result)) {
            delivered = result;
        } else {
            synchronized (LOCK) {
                if (nextPurchaseCode != null) {
                    delivered = result(nextPurchaseCode, "Result set by a test");
                    purchases = nextPurchases;
                    nextPurchaseCode = null;
                    nextPurchases = null;
                } else {
                    delivered = result(BillingResponseCode.USER_CANCELED, "Nothing is paid in this store");
                }
            }
        }
        List<Purchase> list = purchases;
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(delivered, list));
        }
        return result;
    }

    /** Answers OK with the token, and the purchase with that token is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult result = resultIfReady();
        if (isOk(result)) {
            synchronized (LOCK) {
                for (List<Purchase> owned : ownedPurchases.values()) {
                    Iterator<Purchase> it = owned.iterator();
                    while (it.hasNext()) {
                        if (it.next().getPurchaseToken().equals(token)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        post(() -> listener.onConsumeResponse(result, token));
    }

    /** Answers OK, and the owned purchase with that token is marked acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = resultIfReady();
        if (isOk(result)) {
            synchronized (LOCK) {
                for (List<Purchase> owned : ownedPurchases.values()) {
                    for (Purchase purchase : owned) {
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            purchase.markAcknowledged();
                        }
                    }
                }
            }
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    // ---- Helpers ----

    /** OK when connected; SERVICE_DISCONNECTED before startConnection has answered or after endConnection. */
    private BillingResult resultIfReady() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    private static boolean isOk(BillingResult result) {
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing here, and build works without it; the library's build throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here, and launchBillingFlow then posts nothing; the
         * library's build throws IllegalArgumentException without a listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "fff";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
