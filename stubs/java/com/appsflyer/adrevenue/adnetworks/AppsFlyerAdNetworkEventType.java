// Stand-in for AppsFlyer's ad type enum (AppsFlyer ad revenue SDK, not available here):
// plain values, used as text in the ad revenue parameters.
package com.appsflyer.adrevenue.adnetworks;

public enum AppsFlyerAdNetworkEventType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
