/*
 * onCreate stores the ad unit id. loadInterstitial requests an ad and, when it arrives, attaches
 * paid-event reporting and the full-screen callbacks before marking it ready. show hands the ad to
 * the SDK once. isLoading and isInterReady together allow at most one request in flight or one ad
 * waiting. After a close or a failed show, the callback clears the ready flag and loads again, so
 * the cycle continues without the caller.
 */
package com.fenvabex.libadmob

import android.app.Activity
import com.fenvabex.utils.AdsEventRecord
import com.fenvabex.utils.LogUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * An AdMob interstitial. Closing one records the exposure time, as the promo's onClose does, so
 * the interstitial cooldown covers both, and loads the next one.
 */
class AdMobInterstitial(private val activity: Activity) {
    private var adUnitId: String? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * True from the request until either load callback. A failed load is not retried; the next
     * loadInterstitial call starts one.
     */
    private var isLoading = false
    var isInterReady = false
        private set

    fun onCreate(id: String) {
        adUnitId = id
    }

    fun loadInterstitial() {
        // Nothing loads until onCreate has supplied an id.
        val id = adUnitId ?: return
        if (isLoading || isInterReady) return
        isLoading = true
        LogUtils.D("Interstitial Load")
        InterstitialAd.load(activity, id, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                LogUtils.D("Interstitial Is Loaded")
                isLoading = false
                ad.setOnPaidEventListener(OnPaidEventListener { adValue ->
                    val adSourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: "AdMob"
                    AdmobAdsReport.instance.jsonReport(adValue, adSourceName, "interstitial")
                })
                ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        LogUtils.D("Interstitial Is Closed")
                        // The flag must drop before loadInterstitial runs, or its guard would
                        // return at once and no new ad would load.
                        isInterReady = false
                        AdsEventRecord.get().recordAdLastExposureTime("interstitial")
                        loadInterstitial()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        LogUtils.W("Interstitial Show Failed: ${error.message}")
                        isInterReady = false
                        loadInterstitial()
                    }
                })
                interstitialAd = ad
                // Ready is set only after the callbacks are attached, so every shown ad has them.
                isInterReady = true
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                LogUtils.W("Interstitial Load Failed: ${error.message}")
                isLoading = false
            }
        })
    }

    fun show() {
        val ad = interstitialAd ?: return
        // An ad shows once; the next one loads after this one closes.
        interstitialAd = null
        ad.show(activity)
    }
}
