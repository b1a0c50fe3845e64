// Stand-in for AppsFlyer's AFInAppEventType (AppsFlyer SDK, not available here):
// the event names the project uses, as plain string constants.
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";

    private AFInAppEventType() {
    }
}
