/*
 * Reads values from the manifest's application meta-data, fetching the bundle from the package
 * manager again on every call.
 */
package com.fenvabex.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenvabex.modules.ModuleProvider;

/**
 * Reads the application's meta-data from the manifest.
 */
public class MetaDataUtils {
    private static Bundle getMetaData() {
        Application application = ModuleProvider.get().application;
        try {
            Bundle metaData = application.getPackageManager()
                .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data block or an unknown package gives an empty bundle, so the
            // getters never see null.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * Returns null for a missing key; a number or boolean value gives its text.
     */
    public static String getStringValue(String key) {
        Object value = getMetaData().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean getBooleanValue(String key) {
        // Only a value stored as a boolean counts, and a string "true" or a missing key gives
        // false. This matches TestApp.start, which writes Boolean pairs with putBoolean.
        return getMetaData().getBoolean(key, false);
    }
}
