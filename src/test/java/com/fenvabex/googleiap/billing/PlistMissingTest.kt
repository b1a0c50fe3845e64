/*
 * Starts PlistActivity with an asset manager that has no product file. It checks that
 * BillingManager logs the read error, writes an empty product array to the cache, and refuses a
 * purchase with only a log line.
 */
package com.fenvabex.googleiap.billing

import com.fenvabex.PlistActivity
import com.fenvabex.TestApp
import com.fenvabex.TestApp.COINS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A build without productInfo.plist: the first sync in this process, as the billing state is static. */
@RunWith(RobolectricTestRunner::class)
class PlistMissingTest {
    @Test
    fun missingProductFileSyncsNothingAndRefusesPurchases() {
        // Null products makes plistAssets add no asset path, so reading the plist throws an
        // IOException.
        TestApp.assets = TestApp.plistAssets(null)
        TestApp.start(PlistActivity::class.java)
        val log = TestApp.logs("BillingManager")
        assertTrue("Read Local Iab Info Error - IOException." in log)
        val cache = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "store/productInfo.plist").readText()
        assertTrue(cache.contains("<array>\n</array>"))
        TestApp.send(11, COINS)
        assertTrue("Unknown product $COINS For Purchase." in TestApp.logs("BillingManager"))
        // The refusal leaves no 129 line, unlike an unpaid purchase of a known product.
        assertEquals(emptyList<String>(), TestApp.engine().filter { it.startsWith("129") })
    }
}
