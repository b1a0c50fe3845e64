// Stand-in for AppsFlyer's mediation network enum (AppsFlyer ad revenue SDK, not available
// here): plain values naming the mediation platform an ad came through.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    applovinmax
}
