// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    /** The stand-in never fails a load. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
