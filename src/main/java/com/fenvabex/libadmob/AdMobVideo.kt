/*
 * onCreate stores the ad unit id. createVideo requests a rewarded ad and attaches paid-event
 * reporting and the full-screen callbacks. show plays the ad once. isLoading and isVideoReady
 * allow at most one request in flight or one ad waiting. A close or a failed show clears the ready
 * flag and starts the next load. Unlike the interstitial, a close records no exposure time.
 */
package com.fenvabex.libadmob

import android.app.Activity
import com.fenvabex.utils.LogUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import wj.utils.WJUtils

/**
 * An AdMob rewarded ad. The user's reward goes to the engine as message 53 with the amount as
 * its params; closing one loads the next.
 */
class AdMobVideo(private val activity: Activity) {
    companion object {
        private const val _ACTION_REWARDED_VIDEO_REWARDED = 53
    }

    private var adUnitId: String? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Cleared by either load callback. After a failed load nothing retries until createVideo is
     * called again.
     */
    private var isLoading = false
    var isVideoReady = false
        private set

    fun onCreate(id: String) {
        adUnitId = id
    }

    fun createVideo() {
        val id = adUnitId ?: return
        // Returns while a request is in flight or an ad is waiting, so repeated calls make no
        // extra requests.
        if (isLoading || isVideoReady) return
        isLoading = true
        LogUtils.D("Rewarded Video Load")
        RewardedAd.load(activity, id, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                LogUtils.D("Rewarded Video Is Loaded")
                isLoading = false
                ad.setOnPaidEventListener(OnPaidEventListener { adValue ->
                    val adSourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: "AdMob"
                    AdmobAdsReport.instance.jsonReport(adValue, adSourceName, "rewarded")
                })
                ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        LogUtils.D("Rewarded Video Is Closed")
                        // Cleared before createVideo runs, or its guard would stop the reload.
                        isVideoReady = false
                        createVideo()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        LogUtils.W("Rewarded Video Show Failed: ${error.message}")
                        isVideoReady = false
                        createVideo()
                    }
                })
                rewardedAd = ad
                isVideoReady = true
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                LogUtils.W("Rewarded Video Load Failed: ${error.message}")
                isLoading = false
            }
        })
    }

    fun show() {
        val ad = rewardedAd ?: return
        // An ad shows once; the next one loads after this one closes.
        rewardedAd = null
        // Only an earned reward reaches the engine. The amount goes as decimal text, so an amount
        // of 10 becomes "10", and the reward type appears only in the log.
        ad.show(activity, OnUserEarnedRewardListener { rewardItem ->
            LogUtils.D("Rewarded Video Reward: ${rewardItem.amount} ${rewardItem.type}")
            WJUtils.sendMessageToCpp(_ACTION_REWARDED_VIDEO_REWARDED, rewardItem.amount.toString())
        })
    }
}
