/*
 * Every callback has an empty default, so a module overrides only what it needs. ModuleProvider
 * calls each callback on the modules in registration order. onReceiveCppMessage goes to every
 * module. onReceiveCppMessageAndReturn stops at the first non-null reply, so returning null lets
 * later modules answer.
 */
package com.fenvabex.modules;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * A game module: ModuleProvider hands it the application's and activity's lifecycle and the
 * engine's messages.
 */
public interface IModule {
    default void onApplicationCreate() {
    }

    default void onActivityCreate() {
    }

    default void onActivityResume() {
    }

    default void onActivityPause() {
    }

    default void onActivityDestroy() {
    }

    default void onRestart() {
    }

    default void onTerminate() {
    }

    default void onConfigurationChanged(Configuration newConfig) {
    }

    default void onNewIntent(Intent intent) {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Receives every engine message, including those meant for other modules, so an implementation
     * has to check functionId.
     */
    default void onReceiveCppMessage(int functionId, String params) {
    }

    /**
     * Returns the reply to the engine, or null when this module does not handle the message.
     */
    default String onReceiveCppMessageAndReturn(int functionId, String params) {
        return null;
    }
}
