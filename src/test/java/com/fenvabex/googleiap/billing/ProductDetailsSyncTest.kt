/*
 * Starts GoogleMaxModule with a product list holding only a subscription and checks that
 * BillingManager syncs it as a subscription. It then feeds an empty product-details reply straight
 * into the manager.
 */
package com.fenvabex.googleiap.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.fenvabex.PlistActivity
import com.fenvabex.TestApp
import com.fenvabex.TestApp.MAX
import com.fenvabex.TestApp.MODULES
import com.fenvabex.TestApp.VIP
import com.fenvabex.googlemax.GoogleMaxModule
import com.fenvabex.modules.ModuleProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sync phases of BillingManager; the first sync in this process, as the billing state is static. */
@RunWith(RobolectricTestRunner::class)
class ProductDetailsSyncTest {
    @Test
    fun subscriptionsAloneSyncAsSubscriptionsAndALateReplyClearsThem() {
        TestApp.assets = TestApp.plistAssets(listOf(VIP to 3))
        TestApp.start(PlistActivity::class.java, MODULES to MAX)
        val manager = ModuleProvider.get().getGameModule(GoogleMaxModule::class.java).getIabHelper() as BillingManager
        assertTrue(TestApp.logs("BillingManager").any { it.startsWith("Subscription Product Detail : ") })
        TestApp.send(11, VIP)
        // Before the late reply the product is known, so the purchase runs and ends unpaid with
        // 129 0 1.
        assertTrue("129 0 1" in TestApp.engine())
        // An OK result with an empty list replaces the synced details, so the same purchase is
        // then refused as unknown.
        manager.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), emptyList())
        TestApp.send(11, VIP)
        assertTrue("Unknown product $VIP For Purchase." in TestApp.logs("BillingManager"))
    }
}
