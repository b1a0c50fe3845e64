/*
 * Does the same forwarding for BillingManagerOld and reuses IabJniCallback's message id 150, so
 * both billing paths reach the same receiver.
 */
package com.fenvabex.googlemax

import com.fenvabex.googleiap.billing.BillingManagerOld
import wj.utils.WJUtils

/**
 * Hands BillingManagerOld's results to the game's C# side.
 */
class IabJniCallbackOld : BillingManagerOld.IabJniCallbackInterface {
    override fun callIabCSharpFunc(param: String) {
        WJUtils.sendMessageToCppOnlyUnity(IabJniCallback._ACTION_IAB_JNI_CALLBACK, param)
    }
}
