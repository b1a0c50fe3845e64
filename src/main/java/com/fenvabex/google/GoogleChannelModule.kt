/*
 * Routes numeric commands and queries from native game code to Google Play channel services: AdMob
 * banner, interstitial and rewarded ads, a cross-promotion interstitial, billing, and a device
 * identifier. onActivityCreate takes the activity from ModuleProvider and sets up every ad unit,
 * billing and a background id lookup. After that, onReceiveCppMessage handles commands and
 * onReceiveCppMessageAndReturn answers queries as strings. The banner and promo visibility flags
 * and the resume/pause timestamps are shared state that decide whether a banner or interstitial
 * may appear. onActivityCreate has to run before any message arrives, because every path reads the
 * lateinit activity.
 */
package com.fenvabex.google

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import com.google.android.ads.mediationtestsuite.MediationTestSuite
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.appset.AppSet
import com.ironsource.mediationsdk.IronSource
import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.libadmob.AdMobAdaptiveBanner
import com.fenvabex.libadmob.AdMobIds
import com.fenvabex.libadmob.AdMobInterstitial
import com.fenvabex.libadmob.AdMobVideo
import com.fenvabex.libpromo.IPromoteAdListener
import com.fenvabex.libpromo.PromoteInterstitialAd
import com.fenvabex.modules.IModule
import com.fenvabex.modules.MainModule
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.modules.MoreGameModule
import com.fenvabex.utils.AdsEventRecord
import com.fenvabex.utils.AdsUtils
import com.fenvabex.utils.ConvertUtils
import com.fenvabex.utils.LogUtils
import com.fenvabex.utils.ToastUtils
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.OpenUDID.OpenUDID_manager
import wj.utils.WJUtils

class GoogleChannelModule : IModule {
    // 谷歌channel
    private var adMobAdaptiveBanner: AdMobAdaptiveBanner? = null
    private var mBillingManager: BillingManager? = null
    private var adMobInterstitial: AdMobInterstitial? = null
    private var adMobVideo: AdMobVideo? = null
    private lateinit var mActivity: Activity
    private var moreGameModule: MoreGameModule? = null
    /**
     * Set by hideBanner and cleared by showBanner; bannerIsShown reports false while it is set,
     * whatever the load state.
     */
    private var hideBanner = false
    /**
     * Records whether a banner was requested and not hidden when the promo appeared, so onClose
     * can bring it back.
     */
    private var needShowBanner = false
    private var promoteInterstitialAd: PromoteInterstitialAd? = null
    private var promoteIsShown = false
    private val mRandom = Random()
    /**
     * Used by isShowPromoInter: with 4, about one draw in four picks the promo ad.
     */
    private val CROSS_PROMOTION_FILTER = 4 //Promotion rate
    private val INTERSTITIAL_INTERVAL = 45000L // 设置插屏间隔时间
    private val INTERSTITIAL_ON_RESUME = 90000L
    /**
     * Both timestamps start at 0, so on the first resume ON_RESUME - ON_PAUSE is large and the
     * background-time check passes.
     */
    private var ON_RESUME = 0L
    private var ON_PAUSE = 0L
    private var showBannerParams: String? = null
    /**
     * Volatile because the id is written on the executor thread and read on the thread that
     * answers query 105.
     */
    @Volatile private var mAdvertisingId: String? = null

    private val _ACTION_RETSTR_GP_OWNED_ENTITLEMENT = 149
    override fun onActivityCreate() {
        // This must come first: every later init step passes mActivity, and reading an unassigned
        // lateinit property throws.
        mActivity = ModuleProvider.get().activity
        moreGameModule = ModuleProvider.get().getGameModule(MoreGameModule::class.java)
        ModuleProvider.get().getGameModule(MainModule::class.java).setUseCustomExitWindow(false)
        initAdUnitId()
        initPromoInter()
        initBillingManager()
        fetchAdvertisingId()
        hideNavigation()
    }

    override fun onActivityResume() {
        ON_RESUME = System.currentTimeMillis()
        IronSource.onResume(mActivity)
    }

    override fun onActivityPause() {
        ON_PAUSE = System.currentTimeMillis()
        IronSource.onPause(mActivity)
    }

    override fun onActivityDestroy() {
        mBillingManager?.destroy()
        // Nulling the manager lets initBillingManager build a fresh one on the next create.
        mBillingManager = null
    }

    private fun hideNavigation() {
        val curApiVersion = Build.VERSION.SDK_INT
        if (curApiVersion in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val decorView = mActivity.window.decorView
            decorView.systemUiVisibility = 8
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = mActivity.window.decorView
            decorView.systemUiVisibility = 4102
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent? ) {}

    override fun onApplicationCreate() {
    }

    override fun onConfigurationChanged(configuration: Configuration?) {}

    override fun onNewIntent(intent: Intent?) {}

    override fun onReceiveCppMessage(functionId: Int, params: String) {
        when (functionId) {
            11 -> mBillingManager?.purchaseItem(params)
            12 -> {
                // The params are kept because showBanner, and later the promo close handler, pass
                // them to the banner.
                showBannerParams = params
                showBanner()
            }

            13, 35 -> hideBanner()
            31, 135 -> {
                LogUtils.D("WJUtils Show Chart Boost.$params")
                // Trigger 31 codes are remapped before the interstitial rules run, for example "1"
                // becomes 0, which is never shown.
                showInterstitial(getTriggerCompatible(params, 31))
            }

            51 -> showRewardedAd()
            2000 -> {
                LogUtils.D("AdUtils Show Chart Boost.$params")
                showInterstitial(getTriggerCompatible(params, 2000))
            }

            128 -> mBillingManager?.checkSubscriptionStatus()
            143 -> {
                // Only logged; no ad is shown for this id.
                LogUtils.D("Replacement Interstitial.$params")
            }

            else -> {}
        }
    }

    /**
     * Returns -1 for empty params or unmapped codes, and showInterstitial lets -1 through to the
     * cooldown check. For 2000 the text is used as-is, so "2" gives 2, and non-numeric text throws
     * from toInt.
     */
    private fun getTriggerCompatible(params: String?, triggerType: Int): Int {
        if (TextUtils.isEmpty(params)) return -1
        if (triggerType == 2000) {
            return params!!.toInt()
        }
        if (triggerType == 31) {
            when (params) {
                "0" -> return 3
                "1" -> return 0
                "2" -> return 2 //down go back
                "3" -> return 5
            }
        }
        return -1
    }

    /**
     * Unknown ids return null. Boolean answers fall back to "N" or "0" when the ad object is null,
     * because a null Boolean? does not equal true.
     */
    override fun onReceiveCppMessageAndReturn(functionId: Int, params: String?): String? {

        when (functionId) {
            136 -> return "N"
            105 -> return mAdvertisingId
            112 -> return if (OpenUDID_manager.getOpenUDID() == null) "" else OpenUDID_manager.getOpenUDID()
            36, 57 -> return if (bannerIsShown() == true) "Y" else "N"
            102 -> return bannerSize
            118 -> return if (isInterstitialReady() == true) "1" else "0"
            52 -> return if (isRewardedAdReady == true) "1" else "0"
            _ACTION_RETSTR_GP_OWNED_ENTITLEMENT -> return if (mBillingManager != null) mBillingManager?.getOwnedEntitlements() else ""
        }
        return null
    }

    private fun fetchAdvertisingId() {
        // A single worker runs the lookup off the calling thread; shutdown still lets the queued
        // task finish but accepts no new ones.
        val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        singleThreadExecutor.execute(TaskRunnable())
        singleThreadExecutor.shutdown()
    }

    private inner class TaskRunnable : Runnable {
        override fun run() {
            try {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                        mActivity
                    )
                    mAdvertisingId = adInfo.id
                    // When no usable advertising id comes back, the app set id is requested; its
                    // listener fills mAdvertisingId later, asynchronously.
                    if (mAdvertisingId == null || mAdvertisingId == "00000000-0000-0000-0000-000000000000") {
                        AppSet.getClient(mActivity).appSetIdInfo
                            .addOnSuccessListener { appSetIdInfo ->
                                mAdvertisingId = appSetIdInfo.id
                            }
                    }
                    LogUtils.D("MediationTestSuite:$mAdvertisingId")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } finally {
                // Runs even after an exception: OpenUDID becomes the id whenever nothing was set
                // yet.
                if (TextUtils.isEmpty(mAdvertisingId)
                    && OpenUDID_manager.getOpenUDID() != null
                ) {
                    mAdvertisingId = OpenUDID_manager.getOpenUDID()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>?,
        grantResults: IntArray?
    ) {
    }

    override fun onRestart() {}

    override fun onTerminate() {}

    private fun initBillingManager() {
        // The null check keeps a repeated create from building a second manager while one is
        // alive.
        if (mBillingManager == null) {
            mBillingManager = BillingManager(mActivity)
        }
    }

    private fun initAdUnitId() {
        val admobAppID = AdMobIds.ADMOB_APP_ID
        val admobBannerID = AdMobIds.ADMOB_BANNER_ID
        val admobInterstitialID = AdMobIds.ADMOB_INTERSTITIAL_ID
        val admobVideoID = AdMobIds.ADMOB_VIDEO_ID
        LogUtils.D("Admob App ID : $admobAppID")
        LogUtils.D("Admob Banner ID : $admobBannerID")
        LogUtils.D("Admob Interstitial ID : $admobInterstitialID")
        LogUtils.D("Admob Rewarded Video ID : $admobVideoID")

        // The request configuration is set before MobileAds.initialize so it applies to the ad
        // requests made just below.
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("88C7F4D340D412AFA0AA7D292939CB24",
                "4DDA312140DCB8F0029371FDC2647513",
                "F217B32B0EE0B0DC3FA535DAB602FCF5"))
            .build()
        MobileAds.setRequestConfiguration(requestConfiguration)
        MobileAds.initialize(mActivity) { initializationStatus: InitializationStatus -> }
        adMobAdaptiveBanner = AdMobAdaptiveBanner(mActivity, AdsUtils.getSDKViewFrame())
        // The !! makes a missing id throw here instead of creating a unit without one.
        adMobAdaptiveBanner?.onCreate(admobBannerID!!)
        adMobAdaptiveBanner?.loadBanner()
        adMobInterstitial = AdMobInterstitial(mActivity)
        adMobInterstitial?.onCreate(admobInterstitialID!!)
        adMobInterstitial?.loadInterstitial()
        adMobVideo = AdMobVideo(mActivity)
        adMobVideo?.onCreate(admobVideoID!!)
        // Each unit starts loading right away, so it may be ready by the time the game first asks.
        adMobVideo?.createVideo()
    }

    private fun startTestSuite() {
        MediationTestSuite.launch(mActivity)
    }

    private fun isInterstitialReady(): Boolean? {
        return adMobInterstitial?.isInterReady
    }

    private fun initPromoInter() {
        promoteInterstitialAd = PromoteInterstitialAd(mActivity)
        promoteInterstitialAd?.loadAd()
        promoteInterstitialAd?.clickClose = true
        // The listener keeps promo state in step with the banner, the more-game button and the
        // game through messages 119, 120 and 122.
        promoteInterstitialAd?.setPromoteAdListener(object : IPromoteAdListener {

            override fun onShown() {
                promoteIsShown = true
                // Worked out before hideBanner() runs, since that call sets hideBanner to true and
                // would make this always false.
                needShowBanner = !hideBanner && showBannerParams != null
                hideBanner()
                if (moreGameModule != null) {
                    moreGameModule!!.hideMoreGameButton()
                }
                WJUtils.sendMessageToCppOnlyUnity(119, "2")
            }

            override fun onClose() {
                promoteIsShown = false
                if (needShowBanner) {
                    showBanner()
                }
                if (moreGameModule != null) {
                    if (moreGameModule!!.moreGameLastTimeIsVisible()) moreGameModule!!.showMoreGameButton()
                }
                WJUtils.sendMessageToCppOnlyUnity(120, "2")
                //Record the impression time of the inter
                AdsEventRecord.get().recordAdLastExposureTime("interstitial")
            }

            override fun onClick() {
                promoteIsShown = false
                WJUtils.sendMessageToCppOnlyUnity(122, "2")
            }

        })
    }

    /**
     * Read认定触发点
     * 0. 玩游戏(不触发)
     * 1. 主界面点击PLAY、取消(不触发)
     * 2. 下GO back
     *
     * @param interstitialTrigger
     */
    private fun showInterstitial(interstitialTrigger: Int) {
        // Checks run in order: blocked triggers, then background time for trigger 2, then
        // cooldown, then promo, then AdMob.
        if (interstitialTrigger == 0
            || interstitialTrigger == 1
        ) {
            LogUtils.W("Play Game Or Play Button Not Show Interstitial")
            return
        }
        if (interstitialTrigger == 2) {
            // Example: paused at 100000 ms and resumed at 150000 ms gives 50000, less than 90000,
            // so nothing is shown.
            if (ON_RESUME - ON_PAUSE < INTERSTITIAL_ON_RESUME) {
                LogUtils.W("Game BackGround Must Time More Than 90 seconds")
                return
            }
        }
        val lastTimeADExposure =
            System.currentTimeMillis() - AdsEventRecord.get()
                .getAdLastExposureTime("interstitial")
        // Example: an interstitial closed 30000 ms ago gives 30000, within 1..45000, so this call
        // is skipped; a gap of 0 ms passes this check.
        if (lastTimeADExposure >= 1 && lastTimeADExposure <= INTERSTITIAL_INTERVAL) {
            LogUtils.W("Inter Is Not Cd Finish")
            return
        }
        if (showPromoteInterstitial()) {
            return
        }
        showMonetizeInterstitial()
    }

    fun showPromoteInterstitial(): Boolean {
        // Each call draws a new random number, so whether the promo is tried changes from call to
        // call.
        if (isShowPromoInter) {
            if (promoteInterstitialAd != null) {
                if (promoteInterstitialAd!!.isLoaded) {
                    LogUtils.D("Show Promo Ad")
                    promoteInterstitialAd!!.show()
                    return true
                } else {
                    // When not loaded it starts a load and returns false, so the caller falls
                    // through to the AdMob interstitial.
                    promoteInterstitialAd!!.loadAd()
                }
            }
        }
        LogUtils.W("Not Show Promo Inter Time")
        return false
    }

    private fun showMonetizeInterstitial() {
        LogUtils.D("Inter Is Show")
        if (adMobInterstitial != null) {
            if (adMobInterstitial!!.isInterReady) {
                adMobInterstitial!!.show()
            } else {
                // Nothing is shown on this call; the load only gets a later request ready.
                adMobInterstitial!!.loadInterstitial()
            }
        }
    }

    // Promo interstitial is chosen about once in CROSS_PROMOTION_FILTER times
    val isShowPromoInter: Boolean
        get() = mRandom.nextInt(CROSS_PROMOTION_FILTER * 100) % CROSS_PROMOTION_FILTER == 0

    private val isRewardedAdReady: Boolean?
        get() = if (adMobVideo == null) null else adMobVideo!!.isVideoReady

    private fun showRewardedAd() {
        if (adMobVideo != null) {
            if (adMobVideo!!.isVideoReady) {
                adMobVideo!!.show()
            } else {
                // A new load starts so a later request can succeed, and the toast tells the player
                // that nothing is available yet.
                adMobVideo!!.createVideo()
                ToastUtils.show("No Ads For Now, Please Try Again Later")
            }
        }
    }

    protected fun showBanner() {
        // Cleared before the promo check, so even a blocked request counts as wanting a banner.
        hideBanner = false
        if (promoteIsShown) {
            LogUtils.W("Promote Is Shown,Not Show Banner")
            return
        }
        if (adMobAdaptiveBanner != null) {
            if (adMobAdaptiveBanner!!.mBannerIsLoaded) {
                // showBannerParams must be set by message 12 first; the !! throws if it is still
                // null.
                adMobAdaptiveBanner!!.showBanner(showBannerParams!!)
                if (moreGameModule != null) {
                    moreGameModule!!.hideMoreGameButton()
                }
            } else {
                // Nothing is shown on this call; the banner appears only if showBanner is called
                // again once it has loaded.
                adMobAdaptiveBanner!!.loadBanner()
            }
        }
    }

    protected fun hideBanner() {
        hideBanner = true
        if (adMobAdaptiveBanner != null) adMobAdaptiveBanner!!.hideBanner()
        if (moreGameModule != null) {
            // The more-game button comes back only if it was visible before the banner covered its
            // place.
            if (moreGameModule!!.moreGameLastTimeIsVisible()) moreGameModule!!.showMoreGameButton()
        }
    }

    private fun bannerIsShown(): Boolean? {
        // A null banner gives null, which the query for ids 36 and 57 reports as "N".
        return if (hideBanner) false else adMobAdaptiveBanner?.mBannerIsLoaded
    }

    private val bannerSize: String
        get() {
            val bannerH = ConvertUtils.dip2px(50f)
            // Only the height is filled in, with width 0; for example, if dip2px returns 150, the
            // result is "{0,150}".
            return "{0,$bannerH}"
        }

    fun GoogleChannelModule() {
        LogUtils.D("Welcome To " + "GoogleChannelModule")
    }
}
