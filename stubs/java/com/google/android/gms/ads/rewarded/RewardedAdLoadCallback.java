// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    /** The stand-in never fails a load. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
