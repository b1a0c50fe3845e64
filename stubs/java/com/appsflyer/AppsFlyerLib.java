// Stand-in for AppsFlyer's AppsFlyerLib (AppsFlyer SDK, not available here; it would send events
// to AppsFlyer's servers). A singleton that logs each call and its arguments on one line under the
// tag "AppsFlyer" and sends nothing. validateAndLogInAppPurchase has no validation server to reach,
// so a registered validator listener gets onValidateInAppFailure, posted on the main looper.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDisableAdvertisingIdentifiers(boolean disable) {
        Log.d(TAG, "setDisableAdvertisingIdentifiers: " + disable);
    }

    public void start(Context context) {
        Log.d(TAG, "start: context=" + name(context));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent: context=" + name(context) + ", eventName=" + eventName
                + ", eventValues=" + eventValues);
    }

    public synchronized void registerValidatorListener(Context context,
            AppsFlyerInAppPurchaseValidatorListener listener) {
        Log.d(TAG, "registerValidatorListener: context=" + name(context) + ", listener=" + listener);
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature,
            String purchaseData, String price, String currency, Map<String, String> additionalParameters) {
        Log.d(TAG, "validateAndLogInAppPurchase: context=" + name(context) + ", publicKey=" + publicKey
                + ", signature=" + signature + ", purchaseData=" + purchaseData + ", price=" + price
                + ", currency=" + currency + ", additionalParameters=" + additionalParameters);
        final AppsFlyerInAppPurchaseValidatorListener listener;
        synchronized (this) {
            listener = validatorListener;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onValidateInAppFailure(
                    "no AppsFlyer validation server is reachable here (stand-in)"));
        }
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getName();
    }
}
