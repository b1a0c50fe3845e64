// Stand-in for ironSource's IronSource entry point (ironSource mediation SDK, not available
// here): the lifecycle calls only log one line each under the tag "IronSource".
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

public final class IronSource {
    private static final String TAG = "IronSource";

    private IronSource() {
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume: " + (activity == null ? "null" : activity.getClass().getName()));
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause: " + (activity == null ? "null" : activity.getClass().getName()));
    }
}
