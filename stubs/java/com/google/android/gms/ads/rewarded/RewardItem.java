// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
