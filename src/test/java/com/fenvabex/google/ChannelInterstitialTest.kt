/*
 * Tests GoogleChannelModule's interstitial gates by sending trigger messages and counting shown
 * interstitials in the engine log. The main looper is idled to pass time for the cooldown and
 * background checks. Promotions are dismissed so they don't hold back the next trigger.
 */
package com.fenvabex.google

import android.os.Looper
import com.fenvabex.TestApp
import com.fenvabex.TestApp.send
import com.fenvabex.modules.ModuleProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** GoogleChannelModule's interstitials: the trigger mapping and the gates before an ad shows. */
@RunWith(RobolectricTestRunner::class)
class ChannelInterstitialTest {
    /** Interstitials shown so far: promotions (119) and AdMob ones (their paid event). */
    private fun shown() = TestApp.engine().count { it == "119 unity 2" || it.contains("\"adFormat\":\"interstitial\"") }

    /** Closes a promotion that shows, as the player does a moment later. */
    private fun closePromotion() {
        // Only dialogs still showing are dismissed, and a second of idling lets the close handling
        // run.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { it.dismiss() }
        pass(1000)
    }

    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun triggersMapToShowOrNever() {
        TestApp.start()
        send(31, "1")
        send(2000, "0")
        send(2000, "1")
        assertEquals(0, shown())
        send(135, "0")
        assertEquals(1, shown())
    }

    @Test
    fun cooldownHoldsTheNextOneBackFor45Seconds() {
        TestApp.start()
        send(31, "0")
        closePromotion()
        assertEquals(1, shown())
        // This is about one second after the first ad, still inside the 45-second cooldown.
        send(31, "3")
        assertEquals(1, shown())
        pass(46000)
        send(31)
        assertEquals(2, shown())
    }

    @Test
    fun trigger2NeedsNinetySecondsInTheBackground() {
        val controller = TestApp.start()
        controller.pause()
        // 60 seconds paused falls short of the 90 required, while the 91 seconds below passes it.
        pass(60000)
        controller.resume()
        send(31, "2")
        assertEquals(0, shown())
        controller.pause()
        pass(91000)
        controller.resume()
        send(31, "2")
        assertEquals(1, shown())
    }

    @Test
    fun promotionTakesAQuarterAndAdMobTheRest() {
        TestApp.start()
        val module = ModuleProvider.get().getGameModule(GoogleChannelModule::class.java)
        // 4000 draws at one in four expect 1000 with a standard deviation near 27.4, so 800..1200
        // allows about 7.3 deviations either side.
        assertTrue((0 until 4000).count { module.isShowPromoInter } in 800..1200)
        for (round in 1..60) {
            ModuleProvider.get().onReceiveCppMessage(2000, "3")
            closePromotion()
            pass(46000)
        }
        val promotions = TestApp.engine().count { it == "119 unity 2" }
        assertEquals(60, shown())
        // No promotion in 60 rounds has a chance of 0.75^60, about 3e-8, so the lower bound rarely
        // fails by chance.
        assertTrue(promotions in 1..59)
    }
}
