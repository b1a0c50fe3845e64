/*
 * Owns a subscription bought at purchaseSeconds through the static BillingClient, then starts the
 * app and sends 128. It reads the expiry from the last engine line and the stored first purchase
 * time from the userdatas preferences. The After hook clears owned subscriptions so the next test
 * starts without one.
 */
package com.fenvabex.googleiap.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.fenvabex.TestApp
import com.fenvabex.TestApp.VIP
import com.fenvabex.TestApp.send
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The subscription expiry that message 128 reports, from the owned subscription's billing period. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val userData get() = RuntimeEnvironment.getApplication().getSharedPreferences("userdatas", Context.MODE_PRIVATE)
    private val purchaseSeconds = 1700000000L
    /**
     * 31 days is 31 × 86400 = 2678400 seconds, so the expected line is 127 0 1702678400.
     */
    private val monthSeconds = 31 * 24 * 3600L

    /**
     * purchase takes milliseconds, so the seconds are multiplied by 1000.
     */
    private fun ownSubscription() = BillingClient.setOwnedPurchases(
        BillingClient.ProductType.SUBS, listOf(TestApp.purchase(VIP, "s1", purchaseSeconds * 1000)))

    @After
    fun emptyTheStore() = BillingClient.setOwnedPurchases(BillingClient.ProductType.SUBS, null)

    @Test
    fun firstPurchaseIsStoredAndExpiresAfterItsPeriod() {
        ownSubscription()
        TestApp.start()
        send(128)
        assertEquals("127 0 ${purchaseSeconds + monthSeconds}", TestApp.engine().last())
        assertEquals("$purchaseSeconds", userData.getString("SubscriptionPurchaseTime", null))
    }

    @Test
    fun renewalKeepsTheStoredFirstPurchaseTime() {
        // commit writes synchronously, so the stored value is in place before start reads it.
        userData.edit().putString("SubscriptionPurchaseTime", "1000").commit()
        ownSubscription()
        TestApp.start()
        send(128)
        // The expiry still counts from the purchase's own time, not from the stored 1000.
        assertEquals("127 0 ${purchaseSeconds + monthSeconds}", TestApp.engine().last())
        assertEquals("1000", userData.getString("SubscriptionPurchaseTime", null))
    }

    @Test
    fun noOwnedSubscriptionResetsTheStoredData() {
        userData.edit().putString("SubscriptionPurchaseTime", "1000").putString("SubscriptionExpiryTime", "5000").commit()
        TestApp.start()
        send(128)
        assertEquals("127 0 -1", TestApp.engine().last())
        assertEquals("0", userData.getString("SubscriptionPurchaseTime", null))
    }
}
