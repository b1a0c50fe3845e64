/*
 * Purchase tests for the old series, where results reach the engine as 11 and 129 lines. Each test
 * sets the static BillingClient's owned purchases or next purchase result, sends message 11 with a
 * product id, and checks the engine log, alert dialogs and BillingManager's log. The After hook
 * empties the owned in-app purchases because that state is static and would otherwise reach the
 * next test.
 */
package com.fenvabex.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import com.fenvabex.TestApp.NOADS
import com.fenvabex.TestApp.send
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Purchases through GoogleChannelModule's BillingManager, in the old series. */
@RunWith(RobolectricTestRunner::class)
class ChannelPurchaseTest {
    @After
    fun emptyTheStore() = BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, null)

    private fun alertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun engine(prefix: String) = TestApp.engine().filter { it.startsWith(prefix) }

    @Test
    fun unpaidPurchaseFailsWithADialogAndMessage129() {
        TestApp.start()
        send(11, COINS)
        assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertEquals(listOf("129 0 1"), engine("129"))
    }

    @Test
    fun purchaseAfterTheActivityIsCreatedAgainGoesToTheNewOne() {
        TestApp.start().recreate()
        // Settling lets the recreated activity finish starting before the purchase goes out.
        TestApp.settle()
        send(11, COINS)
        assertEquals(listOf("129 0 1"), engine("129"))
    }

    @Test
    fun unknownProductLaunchesNothing() {
        TestApp.start()
        send(11, "no_such_product")
        // No dialog and no 129 line means an unknown id stops before any launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(emptyList<String>(), engine("129"))
    }

    @Test
    fun otherFailureSends129With2() {
        TestApp.start()
        BillingClient.setNextPurchaseResult(BillingResponseCode.ERROR, null)
        send(11, COINS)
        assertEquals(listOf("129 0 2"), engine("129"))
    }

    @Test
    fun alreadyOwnedConsumableIsReportedThenConsumed() {
        // The purchase is owned before start so the start-up sync sees it, and token t1 is what
        // the consumption log names.
        BillingClient.setOwnedPurchases(BillingClient.ProductType.INAPP, listOf(TestApp.purchase(COINS, "t1")))
        TestApp.start()
        BillingClient.setNextPurchaseResult(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        send(11, COINS)
        // The space after 11 keeps lines of other ids, such as 118 or 129, out of the filter.
        assertEquals(listOf("11 0 $COINS"), engine("11 "))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue("Purchase Successfully Consumed : t1" in TestApp.logs("BillingManager"))
    }

    @Test
    fun alreadyOwnedEntitlementIsReportedWithADialog() {
        TestApp.start()
        BillingClient.setNextPurchaseResult(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        send(11, NOADS)
        assertEquals("You already own this item.", alertMessage())
        assertEquals(listOf("11 0 $NOADS"), engine("11 "))
    }

    @Test
    fun deliveredPurchaseStopsAtThePlaceholderKey() {
        TestApp.start()
        // The verification error surfaces on another thread, so it is collected with uncaught
        // instead of failing send.
        val thrown = TestApp.uncaught {
            BillingClient.setNextPurchaseResult(BillingResponseCode.OK, listOf(TestApp.purchase(COINS, "t2")))
            send(11, COINS)
        }
        assertTrue(thrown.single().message!!.contains("public key"))
        // Neither a delivery line nor a failure line follows the stopped verification.
        assertEquals(emptyList<String>(), engine("11 ") + engine("129"))
    }

    @Test
    fun unreadableKeyFailsTheSignature() {
        // With this key value, validation ends in a logged IOException rather than a thrown error,
        // and no engine line follows.
        TestApp.start("GOOGLE_IAB_SIGNATURE_BASE64" to "bm90IGEga2V5")
        BillingClient.setNextPurchaseResult(BillingResponseCode.OK, listOf(TestApp.purchase(COINS, "t3")))
        send(11, COINS)
        assertTrue(TestApp.logs("BillingManager").any { it.startsWith("Got an exception trying to validate a purchase: java.io.IOException") })
        assertEquals(emptyList<String>(), engine("11 ") + engine("129"))
    }
}
