/*
 * Receives setup and disconnect callbacks from a BillingClient connection and mirrors them in the
 * shared BillingManager.mIsServiceConnected flag; the optional executeOnSuccess task runs only
 * after a successful setup.
 */
package com.fenvabex.googleiap.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * Listens for billing-service setup and disconnection.
 */
class BillingManagerServiceConnection(private val executeOnSuccess: Runnable?) :
    BillingClientStateListener {

    override fun onBillingSetupFinished(result: BillingResult) {
        Log.d(
            "BillingManager",
            "Setup finished. Response code: ${result.responseCode}"
        )

        // Any non-OK response code leaves the flag unchanged and does not run the task.
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            BillingManager.mIsServiceConnected = true
            executeOnSuccess?.run()
        }
    }

    override fun onBillingServiceDisconnected() {
        BillingManager.mIsServiceConnected = false
    }
}
