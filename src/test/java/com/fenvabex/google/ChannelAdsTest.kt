/*
 * Robolectric tests that drive GoogleChannelModule's ads with engine messages and check the shared
 * SDK frame, direct replies and the engine log. The banner and the more-games button are children
 * of AdsUtils' frame and are found by type on each read. Paid events from AdmobAdsReport are
 * checked as 188 lines with a JSON body.
 */
package com.fenvabex.google

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.fenvabex.TestApp
import com.fenvabex.TestApp.reply
import com.fenvabex.TestApp.send
import com.fenvabex.googleiap.R
import com.fenvabex.libadmob.AdmobAdsReport
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.utils.AdsUtils
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** GoogleChannelModule's banner, rewarded ad, promotion, and their paid events. */
@RunWith(RobolectricTestRunner::class)
class ChannelAdsTest {
    private val frame get() = AdsUtils.getSDKViewFrame()
    /**
     * single fails the test if the frame holds no AdView or more than one, so a second banner
     * added on top would be caught.
     */
    private val banner get() = (0 until frame.childCount).map { frame.getChildAt(it) }.single { it is AdView }
    private val moreGames get() = (0 until frame.childCount).map { frame.getChildAt(it) }.single { it is Button }

    /**
     * The xhdpi qualifier fixes the density at 2, which the 100-pixel size reply depends on.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun bannerShowsWhereAskedHidesAndAnswersItsStateAndSize() {
        TestApp.start()
        assertEquals(View.VISIBLE, moreGames.visibility)
        send(12, "top")
        assertEquals(View.VISIBLE, banner.visibility)
        // The mask drops any horizontal gravity, so only top or bottom is compared.
        assertEquals(Gravity.TOP, (banner.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        assertEquals(View.GONE, moreGames.visibility)
        assertEquals("Y", reply(36))
        send(35)
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.VISIBLE, moreGames.visibility)
        assertEquals("N", reply(57))
        send(12, "bottom")
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.VERTICAL_GRAVITY_MASK)
        send(13)
        assertEquals(View.GONE, banner.visibility)
        // 50 dp at density 2.
        assertEquals("{0,100}", reply(102))
    }

    @Test
    fun promotionHidesTheBannerAndTheButtonUntilItCloses() {
        TestApp.start()
        send(12)
        val module = ModuleProvider.get().getGameModule(GoogleChannelModule::class.java)
        // The promotion is drawn one time in four.
        for (i in 0 until 200) if (module.showPromoteInterstitial()) break
        TestApp.settle()
        assertTrue("119 unity 2" in TestApp.engine())
        assertEquals(View.GONE, banner.visibility)
        assertEquals(View.GONE, moreGames.visibility)
        // A banner request while the promotion is open must not make the banner visible yet.
        send(12)
        assertEquals(View.GONE, banner.visibility)
        val promotion = ShadowDialog.getLatestDialog()
        // Clicking the image both opens the store page and closes the promotion, producing the 122
        // and 120 lines checked below.
        promotion.findViewById<View>(R.id.promote_image)!!.performClick()
        TestApp.settle()
        // Only the text before the promoted package name is compared, so the exact promoted id
        // does not matter.
        assertEquals("market://details?id=", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString!!.substringBefore("com.fenvabex."))
        assertTrue(TestApp.engine().containsAll(listOf("122 unity 2", "120 unity 2")))
        assertTrue(!promotion.isShowing)
        // The banner shown before the promotion comes back, and the button stays under it.
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Y", reply(36))
        assertEquals(View.GONE, moreGames.visibility)
    }

    @Test
    fun rewardedAdRewardsThePlayerAndLoadsTheNext() {
        TestApp.start()
        assertEquals("1", reply(52))
        send(51)
        assertTrue("53 0 1" in TestApp.engine())
        assertTrue(TestApp.engine().any { it.startsWith("188 0 {\"adFormat\":\"rewarded\"") })
        // A 1 again after the reward shows that a replacement ad was loaded.
        assertEquals("1", reply(52))
    }

    @Test
    fun paidEventsWithoutCurrencyAreDroppedAndMicrosBecomeUnits() {
        TestApp.start()
        // Counting the lines first makes any line from the dropped event visible.
        val before = TestApp.engine().size
        // AdValue takes micros, so 1500000 is 1.5 units of the currency.
        AdmobAdsReport.instance.jsonReport(AdValue(1, "", 1500000), "AdMob", "banner")
        assertEquals(before, TestApp.engine().size)
        AdmobAdsReport.instance.jsonReport(AdValue(1, "USD", 1500000), "AdMob", "banner")
        assertEquals("188 0 {\"adFormat\":\"banner\",\"adRevenue\":\"1.5\",\"adCurrency\":\"USD\",\"adNetwork\":\"AdMob\"}", TestApp.engine().last())
        // A language that writes a decimal comma reports the same.
        RuntimeEnvironment.setQualifiers("+de-rDE")
        AdmobAdsReport.instance.jsonReport(AdValue(1, "EUR", 1500000), "AdMob", "banner")
        assertTrue(TestApp.engine().last().contains("\"adRevenue\":\"1.5\",\"adCurrency\":\"EUR\""))
    }
}
