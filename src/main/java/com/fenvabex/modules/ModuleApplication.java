/*
 * Builds the module list in ModuleProvider when the process starts, and passes termination to the
 * modules before the platform's own handling.
 */
package com.fenvabex.modules;

import android.app.Application;

public class ModuleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ModuleProvider.get().onApplicationCreate(this);
    }

    @Override
    public void onTerminate() {
        ModuleProvider.get().onTerminate();
        super.onTerminate();
    }
}
