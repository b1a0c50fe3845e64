// Stand-in for the Google Play Billing service, used to run the modules here (no real store).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
