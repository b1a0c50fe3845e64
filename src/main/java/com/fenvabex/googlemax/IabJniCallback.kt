/*
 * Passes each billing result string from BillingManager to WJUtils.sendMessageToCppOnlyUnity under
 * message id 150. A null param is passed on unchanged.
 */
package com.fenvabex.googlemax

import com.fenvabex.googleiap.billing.BillingManager
import wj.utils.WJUtils

/**
 * Hands BillingManager's results to the game's C# side.
 */
class IabJniCallback : BillingManager.IabJniCallbackInterface {
    companion object {
        const val _ACTION_IAB_JNI_CALLBACK = 150
    }

    override fun callIabCSharpFunc(param: String?) {
        WJUtils.sendMessageToCppOnlyUnity(_ACTION_IAB_JNI_CALLBACK, param)
    }
}
