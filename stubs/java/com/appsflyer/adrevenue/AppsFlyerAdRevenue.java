// Stand-in for AppsFlyer's ad revenue module (AppsFlyer SDK, not available here; it would send
// ad revenue to AppsFlyer). initialize and logAdRevenue only log what they are given, one line
// each, under the tag "AppsFlyer".
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

public class AppsFlyerAdRevenue {
    private static final String TAG = "AppsFlyer";

    private final Application application;

    private AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        Log.d(TAG, "AppsFlyerAdRevenue.initialize: application="
                + (adRevenue == null || adRevenue.application == null
                        ? "null" : adRevenue.application.getClass().getName()));
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork,
            Currency currency, Double revenue, Map<String, String> extraParams) {
        Log.d(TAG, "AppsFlyerAdRevenue.logAdRevenue: monetizationNetwork=" + monetizationNetwork
                + ", mediationNetwork=" + mediationNetwork + ", currency=" + currency
                + ", revenue=" + revenue + ", extraParams=" + extraParams);
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
