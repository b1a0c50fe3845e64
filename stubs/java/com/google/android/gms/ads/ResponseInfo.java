// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

public final class ResponseInfo {
    /**
     * Always this adapter here, where the SDK names whichever adapter served the ad.
     */
    private final AdapterResponseInfo loadedAdapterResponseInfo = new AdapterResponseInfo("AdMob Network");

    /** Made by the stand-in's ads when they load. */
    public ResponseInfo() {
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
