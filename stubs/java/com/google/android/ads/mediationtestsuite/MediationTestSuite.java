// Stand-in for Google's Mediation Test Suite (an AdMob debugging screen, not available here):
// launch only logs one line under the tag "MediationTestSuite".
package com.google.android.ads.mediationtestsuite;

import android.content.Context;
import android.util.Log;

public final class MediationTestSuite {
    private MediationTestSuite() {
    }

    public static void launch(Context context) {
        Log.d("MediationTestSuite", "launch: " + (context == null ? "null" : context.getClass().getName()));
    }
}
