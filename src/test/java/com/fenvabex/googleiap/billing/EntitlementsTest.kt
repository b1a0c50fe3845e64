/*
 * Starts PlistActivity with a generated product list and three owned in-app purchases, then checks
 * which products reply 149 reports as owned entitlements. COINS with type 1 is left out, NOADS
 * with type 2 is kept, and the product with no productType is kept as well.
 */
package com.fenvabex.googleiap.billing

import com.android.billingclient.api.BillingClient
import com.fenvabex.PlistActivity
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import com.fenvabex.TestApp.NOADS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Owned entitlements at start-up; the first sync in this process, as the billing state is static. */
@RunWith(RobolectricTestRunner::class)
class EntitlementsTest {
    @Test
    fun productWithoutTypeIsAnEntitlementAndOwnedOnesAreJoined() {
        TestApp.assets = TestApp.plistAssets(listOf(COINS to 1, NOADS to 2, "com.fenvabex.level.pack" to null))
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, listOf(
            TestApp.purchase(COINS, "e1"), TestApp.purchase(NOADS, "e2"), TestApp.purchase("com.fenvabex.level.pack", "e3")))
        TestApp.start(PlistActivity::class.java)
        // The reply joins ids with |||, and comparing the split ids as a set ignores their order.
        assertEquals(setOf(NOADS, "com.fenvabex.level.pack"), TestApp.reply(149)!!.split("|||").toSet())
    }
}
