/*
 * Each ad type's time is stored under its type string in the private "AdsEventRecord" preferences
 * file, reached through ModuleProvider's application, so onApplicationCreate must have run first.
 * apply writes to disk later, but a read right after it already sees the new value.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

/**
 * Keeps the last exposure time of each ad type, in milliseconds; 0 when never shown.
 */
public class AdsEventRecord {
    private static final AdsEventRecord INSTANCE = new AdsEventRecord();

    public static AdsEventRecord get() {
        return INSTANCE;
    }

    private SharedPreferences getPreferences() {
        return ModuleProvider.get().application.getSharedPreferences("AdsEventRecord", Context.MODE_PRIVATE);
    }

    public void recordAdLastExposureTime(String type) {
        getPreferences().edit().putLong(type, System.currentTimeMillis()).apply();
    }

    public long getAdLastExposureTime(String type) {
        return getPreferences().getLong(type, 0L);
    }
}
