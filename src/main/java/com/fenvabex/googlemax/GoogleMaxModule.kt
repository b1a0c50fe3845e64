/*
 * Connects native-code billing requests to one of two billing managers: BillingManager when its
 * isSupportProductDetails flag is true, otherwise BillingManagerOld. onActivityCreate takes the
 * activity from ModuleProvider, builds the managers and gives the chosen one its JNI callback, so
 * it must run before any message is routed. Each routing method reads the flag again on every
 * call. Because calls go through nullable fields, a message that arrives before creation or after
 * onActivityDestroy does nothing, or yields an empty or null string.
 */
package com.fenvabex.googlemax

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.googleiap.billing.BillingManagerOld
import com.fenvabex.modules.IModule
import com.fenvabex.modules.MainModule
import com.fenvabex.modules.ModuleProvider
import com.fenvabex.utils.LogUtils

class GoogleMaxModule : IModule {
    private lateinit var mActivity: Activity
    private var mBillingManager: BillingManager? = null
    private var mBillingManagerOld: BillingManagerOld? = null
    /**
     * Action code that onReceiveCppMessageAndReturn answers with the owned entitlements string.
     */
    private val _ACTION_RETSTR_GP_OWNED_ENTITLEMENT = 149
    init {
        LogUtils.D("Welcome To GoogleMaxModule")
    }

    override fun onApplicationCreate() {

    }

    override fun onActivityCreate() {
        mActivity = ModuleProvider.get().activity
        ModuleProvider.get().getGameModule(MainModule::class.java).setUseCustomExitWindow(false)

        // initBillingManager must come first, because initIapManager attaches the callback to
        // whichever manager it left active.
        initBillingManager()
        initIapManager()
    }

    override fun onActivityResume() {

    }

    override fun onActivityPause() {

    }

    override fun onActivityDestroy() {
        // Either manager may exist, so each is destroyed only if it was created. Both are
        // dropped, so that the next activity gets managers of its own.
        if (mBillingManager != null) mBillingManager!!.destroy()
        if (mBillingManagerOld != null) mBillingManagerOld!!.destroy()
        mBillingManager = null
        mBillingManagerOld = null
    }

    override fun onRestart() {
    }

    override fun onTerminate() {
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Action 11 buys the product named by paramsStr and 128 checks subscription status, both on
     * the active manager; any other action is ignored.
     */
    override fun onReceiveCppMessage(action: Int, paramsStr: String) {
        when (action) {
            11 -> {
                if (mBillingManager?.isSupportProductDetails == true) {
                    mBillingManager?.purchaseItem(paramsStr)
                } else {
                    mBillingManagerOld?.purchaseItem(paramsStr)
                }
            }
            128 -> {
                if (mBillingManager?.isSupportProductDetails == true) {
                    mBillingManager?.checkSubscriptionStatus()
                } else {
                    mBillingManagerOld?.checkSubscriptionStatus()
                }
            }
            else -> {}
        }
    }

    /**
     * Returns null for every action but 149; for 149 with no manager present, it returns an empty
     * string instead.
     */
    override fun onReceiveCppMessageAndReturn(action: Int, paramsStr: String?): String? {
        if (action == _ACTION_RETSTR_GP_OWNED_ENTITLEMENT) {
            if (mBillingManager?.isSupportProductDetails == true) {
                return mBillingManager?.getOwnedEntitlements()
            }
            mBillingManagerOld?.let {
                return it.getOwnedEntitlements()
            }
            return ""
        }
        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?,
    ) {
    }

    /**
     * Existing managers are kept, so repeated calls create nothing new; the legacy manager is
     * built only when the new one reports false for the flag.
     */
    private fun initBillingManager() {
        if (mBillingManager == null) {
            mBillingManager = BillingManager(mActivity)
        }
        // Fall back to the legacy billing manager when product details are not supported
        if (mBillingManager?.isSupportProductDetails == false && mBillingManagerOld == null) {
            mBillingManagerOld = BillingManagerOld(mActivity)
        }
    }

    private fun initIapManager() {
        if (mBillingManager?.isSupportProductDetails == true) {
            mBillingManager?.setIabJniCallback(IabJniCallback())
        } else {
            mBillingManagerOld?.setIabJniCallback(IabJniCallbackOld())
        }
    }

    /**
     * Gives the manager that currently handles requests, typed as Any?, or null if the flag is
     * false and no legacy manager exists.
     */
    fun getIabHelper(): Any? {
        return if (mBillingManager?.isSupportProductDetails == true) {
            mBillingManager
        } else {
            mBillingManagerOld
        }
    }
}
