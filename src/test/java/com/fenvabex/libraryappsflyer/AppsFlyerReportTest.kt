/*
 * Tests AppsFlyerReport by reading the log lines tagged AppsFlyer. It checks the start-up order,
 * and that the purchase, validated purchase and ad revenue reports each add an entry, while zero
 * ad revenue adds none and is logged under Fenvabex instead.
 */
package com.fenvabex.libraryappsflyer

import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType
import com.fenvabex.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppsFlyerReportTest {
    /**
     * Fetched anew at each call, so last() is the entry of the report just made.
     */
    private fun appsFlyer() = TestApp.logs("AppsFlyer")

    @Test
    fun reportsReachAppsFlyer() {
        val context = RuntimeEnvironment.getApplication()
        AppsFlyerReport.startAppsFlyer(context)
        // Advertising ids are turned off before the session starts.
        assertTrue(appsFlyer()[0].startsWith("setDisableAdvertisingIdentifiers: true"))
        assertTrue(appsFlyer()[1].startsWith("start: "))
        AppsFlyerReport.reportIap(context, TestApp.COINS, "USD", "0.99")
        assertTrue(appsFlyer().last().contains("af_revenue=0.99"))
        AppsFlyerReport.validateAndLogInAppPurchase(context, "key", TestApp.COINS, "sig", "{}", "USD", "0.99", "Coins")
        assertTrue(appsFlyer().last().contains("af_validated=true"))
        AppsFlyerReport.reportMaxAdRevenue("unit", AppsFlyerAdNetworkEventType.BANNER, 0.002, "home", "AdMob")
        assertTrue(appsFlyer().last().contains("AppsFlyerAdRevenue.logAdRevenue: monetizationNetwork=AdMob"))
    }

    @Test
    fun zeroRevenueIsOnlyLogged() {
        AppsFlyerReport.reportMaxAdRevenue("unit", AppsFlyerAdNetworkEventType.BANNER, 0.0, "home", "AdMob")
        // startAppsFlyer is not called in this test, so an empty list shows that the zero report
        // sent nothing.
        assertEquals(emptyList<String>(), appsFlyer())
        assertTrue("revenue error:0.0" in TestApp.logs("Fenvabex"))
    }
}
