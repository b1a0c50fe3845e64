// Stand-in for Google Play services' AppSetIdClient (play-services-appset, not available here).
// Answers with an already successful Task holding this run's App Set id (developer scope).
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public class AppSetIdClient {
    AppSetIdClient() {
    }

    public Task<AppSetIdInfo> getAppSetIdInfo() {
        return Task.forResult(new AppSetIdInfo(AppSet.id(), AppSetIdInfo.SCOPE_DEVELOPER));
    }
}
