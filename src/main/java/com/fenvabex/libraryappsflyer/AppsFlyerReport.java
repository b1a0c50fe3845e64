/*
 * Sends install attribution, purchase and ad-revenue events to the AppsFlyer SDK through static
 * helpers that keep no state of their own. startAppsFlyer must run first, since it starts the
 * shared AppsFlyerLib singleton and sets up the ad-revenue module that reportMaxAdRevenue logs
 * through. Purchases go either straight to logEvent or through the SDK's purchase validation,
 * which takes the store signature data along with the same content, currency and revenue fields.
 */
package com.fenvabex.libraryappsflyer;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.LogUtils;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerReport {
    public static void startAppsFlyer(Context context){
        // Set before start(), so the SDK begins its session with this setting already in place.
        AppsFlyerLib.getInstance().setDisableAdvertisingIdentifiers(true);//关闭广告Id采集
        AppsFlyerLib.getInstance().start(context);
        // Uses the application held by ModuleProvider instead of the passed context, so the
        // ad-revenue module is bound to the application object.
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(ModuleProvider.get().application).build());
        LogUtils.D("AppsFlyer start");
    }
    public static void reportIap(Context context, String productId, String currency, String amount){
        Map<String, Object> eventParam = new HashMap<>();
        eventParam.put(AFInAppEventParameterName.CURRENCY, currency);
        // Revenue goes in as the caller's string, with no parsing or rounding here.
        eventParam.put(AFInAppEventParameterName.REVENUE, amount);
        eventParam.put(AFInAppEventParameterName.CONTENT_ID, productId);
        AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, eventParam);
    }
    public static void validateAndLogInAppPurchase(Context context, String key, String productId, String signature, String dataSignature, String currency, String revenue, String productName){
        Map<String, String> eventParam = new HashMap<>();
        eventParam.put(AFInAppEventParameterName.CONTENT_ID, productId);
        eventParam.put(AFInAppEventParameterName.CURRENCY, currency);
        eventParam.put(AFInAppEventParameterName.CONTENT_TYPE, productName);
        eventParam.put(AFInAppEventParameterName.REVENUE, revenue);
        // The same revenue and currency are also passed as separate validation arguments, so the
        // map and those arguments must agree.
        eventParam.put(AFInAppEventParameterName.VALIDATED, "true");
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, key, signature, dataSignature, revenue, currency, eventParam);
    }

    public static void reportMaxAdRevenue(String adUnitId,
                                          AppsFlyerAdNetworkEventType adType,
                                          Double revenue,
                                          String placement,
                                          String value){
        // Zero or negative revenue is logged and dropped, so a value such as 0.0 or -0.01 never
        // reaches AppsFlyer.
        if(revenue <= 0){
            LogUtils.D("revenue error:" + revenue);
            return;
        }
        Map<String, String> extraParams = new HashMap<>();
        // Ad Unit ID as on MAX inventory / ad network dashboard
        extraParams.put("ad_unit", adUnitId);
        // Ad format
        extraParams.put("ad_type", adType.toString());
        // String is used to identify specific placements within the app.
        extraParams.put("placement", placement);
        extraParams.put("ecpm_payload", "encrypt");

        // The caller's value string fills the monetization network slot. Mediation is fixed to
        // AppLovin MAX and the currency to the US locale's currency, USD, so revenue must already
        // be in dollars.
        AppsFlyerAdRevenue.logAdRevenue(
                value,            //monetizationNetwork
                MediationNetwork.applovinmax,         //mediationNetwork
                Currency.getInstance(Locale.US),           //currencyIso4217Code
                revenue,                            //revenue
                extraParams
        );
    }
}
