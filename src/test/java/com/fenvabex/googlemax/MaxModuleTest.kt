/*
 * Runs GoogleMaxModule in the new series with BillingManager through one sequence: start-up sync,
 * a purchase, the subscription query, finishing a transaction, unfinished-transaction validation,
 * the AppsFlyer callback and teardown. Results reach the C# side as 150 lines whose fields are
 * joined with ##@##. After the activity is destroyed, a second start keeps the modules and gets a
 * new manager.
 */
package com.fenvabex.googlemax

import com.android.billingclient.api.BillingClient
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import com.fenvabex.TestApp.MAX
import com.fenvabex.TestApp.MODULES
import com.fenvabex.TestApp.NEW_SERIES
import com.fenvabex.TestApp.send
import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.libraryappsflyer.AppsFlyerReport
import com.fenvabex.modules.ModuleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** GoogleMaxModule in the new series, with BillingManager; one process, as the billing state is static. */
@RunWith(RobolectricTestRunner::class)
class MaxModuleTest {
    @Test
    fun billingGoesThroughBillingManagerToTheCSharpCallback() {
        // The purchase is owned before start so the start-up sync finds it, and the later
        // finishTransaction can consume token m1.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, listOf(TestApp.purchase(COINS, "m1")))
        val controller = TestApp.start(MODULES to MAX, NEW_SERIES to true)
        val manager = ModuleProvider.get().getGameModule(GoogleMaxModule::class.java).getIabHelper() as BillingManager
        assertTrue("150 unity 12000##@##NoEntitlement" in TestApp.engine())

        send(11, COINS)
        assertEquals("150 unity 12100##@##1##@##$COINS", TestApp.engine().last())
        send(128)
        assertEquals("150 unity 12200##@##-1", TestApp.engine().last())
        assertEquals("", TestApp.reply(149))

        manager.finishTransaction(COINS)
        TestApp.settle()
        assertTrue("Purchase Successfully Consumed : m1" in TestApp.logs("BillingManager"))
        manager.validateUnfinishedTransaction()
        assertEquals("150 unity 12100##@##6##@##", TestApp.engine().last())
        // Installing the callback first makes the validation call's failure reach BillingManager's
        // log.
        manager.afValidatorCallback()
        AppsFlyerReport.validateAndLogInAppPurchase(RuntimeEnvironment.getApplication(), "key", COINS, "sig", "{}", "USD", "0.99", "Coins")
        TestApp.settle()
        assertTrue(TestApp.logs("BillingManager").any { it.startsWith("AppsFlyer purchase validation failure: ") })

        controller.pause().stop().destroy()
        // The static client is cleared on destroy, so the next start has to make its own.
        assertNull(BillingManager.mBillingClient)
        // The modules stay while a new activity is created; it gets managers of its own.
        TestApp.start()
        send(11, COINS)
        // Two matching lines, one for each activity, show that the second manager delivers too.
        assertEquals(2, TestApp.engine().count { it == "150 unity 12100##@##1##@##$COINS" })
    }
}
