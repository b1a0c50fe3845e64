/*
 * onCreate builds one AdView, adds it hidden to the frame and keeps it. loadBanner, showBanner and
 * hideBanner then act on that view, and each does nothing until onCreate has run. The ad listener
 * keeps mBannerIsLoaded in step with the last load result. Every paid event is reported to
 * AdmobAdsReport together with the name of its ad source.
 */
package com.fenvabex.libadmob

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fenvabex.utils.LogUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/**
 * An anchored adaptive banner as wide as the screen, kept in the SDK view frame (a FrameLayout).
 * It stays hidden until showBanner, which places it at the top for "top" and at the bottom for
 * anything else.
 */
class AdMobAdaptiveBanner(private val activity: Activity, private val frame: ViewGroup) {
    private var adView: AdView? = null
    /**
     * Set only by the ad listener: true after a load succeeds and false after one fails.
     * showBanner does not check it.
     */
    var mBannerIsLoaded = false
        private set

    fun onCreate(adUnitId: String) {
        val view = AdView(activity)
        view.setAdUnitId(adUnitId)
        view.setAdSize(getAdSize())
        view.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                LogUtils.D("Banner Is Loaded")
                mBannerIsLoaded = true
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                LogUtils.W("Banner Load Failed: ${error.message}")
                mBannerIsLoaded = false
            }
        })
        view.setOnPaidEventListener(OnPaidEventListener { adValue ->
            val adSourceName = view.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: "AdMob"
            AdmobAdsReport.instance.jsonReport(adValue, adSourceName, "banner")
        })
        view.visibility = View.GONE
        frame.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ))
        adView = view
    }

    fun loadBanner() {
        LogUtils.D("Banner Load")
        adView?.loadAd(AdRequest.Builder().build())
    }

    /**
     * params: "top" shows the banner at the top of the screen; anything else ("bottom", empty)
     * at the bottom.
     */
    fun showBanner(params: String) {
        val view = adView ?: return
        val gravity = if (params == "top") Gravity.TOP else Gravity.BOTTOM
        // The layout params are replaced, not edited, so a later call with another position moves
        // the banner. The match is exact and case-sensitive: "top" gives TOP|CENTER_HORIZONTAL,
        // while "Top" gives BOTTOM.
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            gravity or Gravity.CENTER_HORIZONTAL
        )
        view.visibility = View.VISIBLE
        LogUtils.D("Banner Show: $params")
    }

    fun hideBanner() {
        adView?.visibility = View.GONE
    }

    private fun getAdSize(): AdSize {
        val metrics = activity.resources.displayMetrics
        // Gives the width in dp: pixels divided by density, truncated. For example, 1080 px at
        // density 2.75 is 392.7, which becomes 392 dp.
        val adWidth = (metrics.widthPixels / metrics.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
    }
}
