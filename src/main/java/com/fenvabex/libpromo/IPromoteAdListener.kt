/*
 * Callbacks that PromoteInterstitialAd makes: on display, on any dismissal, and on a click on the
 * image.
 */
package com.fenvabex.libpromo

interface IPromoteAdListener {
    fun onShown()

    fun onClose()

    fun onClick()
}
