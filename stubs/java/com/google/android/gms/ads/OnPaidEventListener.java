// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
