/*
 * Forwards each lifecycle callback, activity result, new intent, configuration change and
 * permission result to the ModuleProvider singleton, which passes it on to every module. onCreate
 * hands over this activity, and modules then reach it through ModuleProvider.activity.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game's activity: hands its lifecycle to ModuleProvider.
 */
public class ModuleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is already initialised when modules receive
        // it.
        ModuleProvider.get().onActivityCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModuleProvider.get().onActivityResume();
    }

    @Override
    protected void onPause() {
        // On the way down, modules are told before super runs. This mirrors the way up, where
        // super runs first.
        ModuleProvider.get().onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ModuleProvider.get().onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ModuleProvider.get().onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ModuleProvider.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ModuleProvider.get().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ModuleProvider.get().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ModuleProvider.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Without the game's own exit window the key closes the activity; with it, the key is left to
     * the game.
     */
    @Override
    public void onBackPressed() {
        // onApplicationCreate registers MainModule first, so this lookup finds it whenever
        // ModuleApplication has started.
        if (!ModuleProvider.get().getGameModule(MainModule.class).isUseCustomExitWindow()) {
            super.onBackPressed();
        }
    }
}
