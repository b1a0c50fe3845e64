// Stand-in for AppsFlyer's purchase validation listener (AppsFlyer SDK, not available here).
// AppsFlyerLib calls it after validateAndLogInAppPurchase; here only the failure ever comes.
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
