/*
 * Each getter calls MetaDataUtils.getStringValue on every read, with no caching. The app id reads
 * the Mobile Ads SDK's own manifest key; the rest read keys spelled like the property.
 */
package com.fenvabex.libadmob

import com.fenvabex.utils.MetaDataUtils

/**
 * The AdMob ids, read from the manifest's application meta-data at each access; null when absent.
 */
object AdMobIds {
    val ADMOB_APP_ID: String?
        get() = MetaDataUtils.getStringValue("com.google.android.gms.ads.APPLICATION_ID")

    val ADMOB_BANNER_ID: String?
        get() = MetaDataUtils.getStringValue("ADMOB_BANNER_ID")

    val ADMOB_INTERSTITIAL_ID: String?
        get() = MetaDataUtils.getStringValue("ADMOB_INTERSTITIAL_ID")

    val ADMOB_VIDEO_ID: String?
        get() = MetaDataUtils.getStringValue("ADMOB_VIDEO_ID")
}
