/*
 * Checks what a plain start of GoogleChannelModule leaves behind: direct replies, a banner paid
 * event, and the product cache in the app's external files directory. The cache must list the
 * three test products and a 0.99 price. The answers to 105 and 112 must differ.
 */
package com.fenvabex.google

import com.fenvabex.TestApp
import com.fenvabex.TestApp.reply
import com.fenvabex.modules.ModuleProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelStartUpTest {
    @Test
    fun startUpLoadsAdsSyncsBillingAndAnswersTheIds() {
        TestApp.start()
        assertNotNull(ModuleProvider.get().getGameModule(GoogleChannelModule::class.java))
        assertEquals("1", reply(118))
        assertEquals("1", reply(52))
        assertTrue(TestApp.engine().any { it.startsWith("188 0 {\"adFormat\":\"banner\"") })
        // readText throws if start-up wrote no cache, which fails the test here.
        val cache = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "store/productInfo.plist").readText()
        for (id in listOf(TestApp.COINS, TestApp.NOADS, TestApp.VIP)) {
            assertTrue(cache.contains("<string>$id</string>"))
        }
        assertTrue(cache.contains("<string>0.99</string>"))
        assertEquals("N", reply(136))
        assertTrue(reply(112)!!.isNotEmpty())
        // Ad tracking is off on this device, so the App Set id stands in for the advertising id.
        assertNotEquals("00000000-0000-0000-0000-000000000000", reply(105))
        assertNotEquals(reply(112), reply(105))
        assertEquals("", reply(149))
    }
}
