/*
 * Consumes one purchase at most once per token for BillingManagerOld: consume() records the token
 * in the shared mTokensToBeConsumed set, then queues through executeServiceRequest a consume call
 * reporting to the manager's consume listener.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

/**
 * Schedules a purchase to be consumed, skipping tokens that are already scheduled.
 */
internal class BillingManagerOldConsumeAsync(private val purchase: Purchase, private val manager: BillingManagerOld) {
    fun consume() {
        val purchaseToken = purchase.purchaseToken

        // The set is created on first use; a token already in it returns early, so repeated calls
        // for the same purchase queue nothing more.
        if (BillingManagerOld.mTokensToBeConsumed == null) {
            BillingManagerOld.mTokensToBeConsumed = HashSet()
        } else if (BillingManagerOld.mTokensToBeConsumed!!.contains(purchaseToken)) {
            Log.i("BillingManagerOld", "Token was already scheduled to be consumed - skipping...")
            return
        }
        BillingManagerOld.mTokensToBeConsumed?.add(purchaseToken)

        manager.executeServiceRequest {
            val params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()

            // A null client skips the consume call, yet the token remains recorded in the set.
            BillingManagerOld.mBillingClient?.consumeAsync(
                params,
                manager.mConsumeResponseListener
            )
        }
    }
}
