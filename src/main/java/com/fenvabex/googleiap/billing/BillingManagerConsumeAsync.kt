/*
 * Consumes one purchase at most once per token: consume() records the token in the shared
 * BillingManager.mTokensToBeConsumed set, then queues through executeServiceRequest a consume call
 * whose result goes to the manager's consume listener.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

/**
 * Schedules a purchase to be consumed, skipping tokens that are already scheduled.
 */
internal class BillingManagerConsumeAsync(private val purchase: Purchase, private val manager: BillingManager) {
    fun consume() {
        val purchaseToken = purchase.purchaseToken

        // The set is created on first use; a token already in it returns early, so repeated calls
        // for the same purchase queue nothing more.
        if (BillingManager.mTokensToBeConsumed == null) {
            BillingManager.mTokensToBeConsumed = HashSet()
        } else if (BillingManager.mTokensToBeConsumed!!.contains(purchaseToken)) {
            Log.i("BillingManager", "Token was already scheduled to be consumed - skipping...")
            return
        }
        BillingManager.mTokensToBeConsumed?.add(purchaseToken)

        manager.executeServiceRequest {
            val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

            // A null client skips the consume call, but the token stays recorded in the set.
            BillingManager.mBillingClient?.consumeAsync(
                params,
                manager.mConsumeResponseListener
            )
        }
    }
}
