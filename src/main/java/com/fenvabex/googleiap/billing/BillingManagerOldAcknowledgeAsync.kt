/*
 * Acknowledges one purchase for BillingManagerOld: acknowledge() captures its token and queues,
 * through manager.executeServiceRequest, a block that sends the acknowledgement with the manager's
 * acknowledge listener as the callback.
 */
package com.fenvabex.googleiap.billing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase

/**
 * Handle a callback which acknowledges a purchase.
 */
internal class BillingManagerOldAcknowledgeAsync(
    private val purchase: Purchase,
    private val manager: BillingManagerOld
) {
    fun acknowledge() {
        val purchaseToken = purchase.purchaseToken
        manager.executeServiceRequest {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            // With a null BillingManagerOld.mBillingClient the safe call does nothing, so the
            // listener is never invoked.
            BillingManagerOld.mBillingClient?.acknowledgePurchase(params, manager.mAcknowledgePurchaseResponseListener)
        }
    }
}
