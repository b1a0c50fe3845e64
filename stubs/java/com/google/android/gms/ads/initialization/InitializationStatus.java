// Stands in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads.initialization;

/**
 * Holds no adapter statuses, unlike the SDK's getAdapterStatusMap.
 */
public class InitializationStatus {
}
