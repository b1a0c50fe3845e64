// Stand-in for the Google Play Billing service, used to run the modules here (no real store).
package com.android.billingclient.api;

/** A product as the SKU API describes it. */
public final class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String type, String price, long priceAmountMicros,
            String priceCurrencyCode, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /** The formatted price, such as "$0.99". */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** An ISO 8601 period ("P1M") for subscriptions, "" for in-app products. */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public String toString() {
        // The library's text is "SkuDetails: " followed by the product JSON; this one lists the
        // fields.
        return "SkuDetails{sku=" + sku + ", type=" + type + ", price=" + price
                + (subscriptionPeriod.isEmpty() ? "" : "/" + subscriptionPeriod) + "}";
    }
}
