// Stand-in for Google Play services' AppSet entry point (play-services-appset, not available
// here). The App Set id is a random UUID made the first time it is asked for and kept for the run.
package com.google.android.gms.appset;

import android.content.Context;

import java.util.UUID;

public final class AppSet {
    private static String appSetId;

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient();
    }

    static synchronized String id() {
        if (appSetId == null) {
            // Made anew each run; Play services keeps the id across launches.
            appSetId = UUID.randomUUID().toString();
        }
        return appSetId;
    }
}
