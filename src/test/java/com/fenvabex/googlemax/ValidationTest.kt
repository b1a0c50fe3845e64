/*
 * Seeds the "validate" preferences with a cached order and the billing stub with an owned COINS
 * purchase. It starts the app, then runs validateUnfinishedTransaction on GoogleMaxModule's
 * BillingManager. It checks the message sent to the engine, that the order stays cached, and that
 * engine message 11 for COINS launches no purchase flow.
 */
package com.fenvabex.googlemax

import com.android.billingclient.api.BillingClient
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import com.fenvabex.TestApp.MAX
import com.fenvabex.TestApp.MODULES
import com.fenvabex.TestApp.NEW_SERIES
import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.utils.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A consumable whose server validation failed earlier: the server cannot be reached here, so it
 * fails again. One process, as the billing state is static.
 */
@RunWith(RobolectricTestRunner::class)
class ValidationTest {
    @Test
    fun failedValidationKeepsTheOrderCachedAndBlocksTheProduct() {
        // Cached by an earlier version, spaced differently from what the billing code writes.
        SPUtils.getInstance("validate").put("pay_validate_un_finish", setOf("{\"id\": \"GPA.v1\"}"))
        // Set before start, so every purchase query the app makes to the stub already sees this
        // purchase.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, listOf(TestApp.purchase(COINS, "v1")))
        TestApp.start(MODULES to MAX, NEW_SERIES to true)
        val manager = ModuleProvider.get().getGameModule(GoogleMaxModule::class.java).getIabHelper() as BillingManager

        manager.validateUnfinishedTransaction()
        val failed = "150 unity 12100##@##4##@##$COINS"
        TestApp.awaitEngine(failed)
        assertTrue(failed in TestApp.engine())
        assertTrue("{\"id\":\"GPA.v1\"}" in SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", null))

        TestApp.send(11, COINS)
        // This also holds if nothing new was sent; the next check is the one that proves no flow
        // was launched.
        assertEquals(failed, TestApp.engine().last())
        assertTrue(TestApp.logs("BillingManager").none { it.startsWith("Launching") })
    }
}
