/*
 * Runs GoogleMaxModule with the billing.productDetails system property set to false, under which
 * the module's helper is a BillingManagerOld. The new-series test checks each purchase outcome as
 * a 150 line with a result code and a product id. It then checks finishing, unfinished-transaction
 * validation, the AppsFlyer callback and teardown. The old-series test checks that the same
 * outcomes reach the engine as 11 and 129 lines. Before and After set and clear the property, and
 * After also empties the owned in-app purchases.
 */
package com.fenvabex.googlemax

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import com.fenvabex.TestApp.MAX
import com.fenvabex.TestApp.MODULES
import com.fenvabex.TestApp.NEW_SERIES
import com.fenvabex.TestApp.NOADS
import com.fenvabex.TestApp.send
import com.fenvabex.googleiap.billing.BillingManagerOld
import com.fenvabex.libraryappsflyer.AppsFlyerReport
import com.fenvabex.modules.ModuleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** GoogleMaxModule where the Play service lacks product details, so BillingManagerOld runs. */
@RunWith(RobolectricTestRunner::class)
class MaxOldManagerTest {
    @Before
    fun switchProductDetailsOff() {
        // The property must be set before start so the module builds BillingManagerOld, and After
        // clears it so other tests in the JVM are unaffected.
        System.setProperty("billing.productDetails", "false")
    }

    @After
    fun switchProductDetailsOn() {
        System.clearProperty("billing.productDetails")
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, null)
    }

    /**
     * The cast fails if the property did not take effect and the module built another manager
     * type.
     */
    private fun manager() = ModuleProvider.get().getGameModule(GoogleMaxModule::class.java).getIabHelper() as BillingManagerOld

    @Test
    fun newSeriesResultsGoToTheCSharpCallback() {
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, listOf(TestApp.purchase(COINS, "o1")))
        val controller = TestApp.start(MODULES to MAX, NEW_SERIES to true)
        send(11, COINS)
        // The second field is the outcome, traced from the asserts below: 1 after a delivered
        // purchase, 3 for ITEM_ALREADY_OWNED and 2 for SERVICE_UNAVAILABLE, each followed by the
        // product id.
        assertEquals("150 unity 12100##@##1##@##$COINS", TestApp.engine().last())
        BillingClient.setNextPurchaseResult(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        send(11, NOADS)
        assertEquals("You already own this item.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals("150 unity 12100##@##3##@##$NOADS", TestApp.engine().last())
        BillingClient.setNextPurchaseResult(BillingResponseCode.SERVICE_UNAVAILABLE, null)
        send(11, COINS)
        assertEquals("150 unity 12100##@##2##@##$COINS", TestApp.engine().last())
        send(128)
        assertEquals("150 unity 12200##@##-1", TestApp.engine().last())
        assertEquals("", TestApp.reply(149))

        manager().finishTransaction(COINS)
        TestApp.settle()
        assertTrue("Purchase Successfully Consumed : o1" in TestApp.logs("BillingManagerOld"))
        manager().validateUnfinishedTransaction()
        assertEquals("150 unity 12100##@##6##@##", TestApp.engine().last())
        manager().afValidatorCallback()
        AppsFlyerReport.validateAndLogInAppPurchase(controller.get(), "key", COINS, "sig", "{}", "USD", "0.99", "Coins")
        TestApp.settle()
        assertTrue(TestApp.logs("BillingManagerOld").any { it.startsWith("AppsFlyer purchase validation failed: ") })
        controller.pause().stop().destroy()
        assertNull(BillingManagerOld.mBillingClient)
    }

    @Test
    fun oldSeriesResultsGoToTheEngine() {
        TestApp.start(MODULES to MAX)
        send(11, COINS)
        assertEquals("129 0 1", TestApp.engine().last())
        BillingClient.setNextPurchaseResult(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        send(11, COINS)
        // BillingManagerOld's already-owned line ends in |||, while BillingManager's line in
        // ChannelPurchaseTest does not.
        assertTrue("11 0 $COINS|||" in TestApp.engine())
        BillingClient.setNextPurchaseResult(BillingResponseCode.ERROR, null)
        send(11, COINS)
        assertEquals("129 0 2", TestApp.engine().last())
        val thrown = TestApp.uncaught {
            BillingClient.setNextPurchaseResult(BillingResponseCode.OK, listOf(TestApp.purchase(COINS, "o2")))
            send(11, COINS)
        }
        assertTrue(thrown.single().message!!.contains("public key"))
        // The last line is still the earlier failure, so the verification error added no engine
        // line.
        assertEquals("129 0 2", TestApp.engine().last())
    }
}
