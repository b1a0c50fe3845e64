/*
 * Wraps one privately opened SharedPreferences file, chosen by name, for reading and writing
 * string sets.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

import java.util.Set;

/**
 * SharedPreferences of one name.
 */
public class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(String name) {
        sp = ModuleProvider.get().application.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(String name) {
        // Every call makes a new wrapper, and wrappers with the same name share one file.
        return new SPUtils(name);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return sp.getStringSet(key, defValue);
    }

    public void put(String key, Set<String> value) {
        // apply() changes memory at once and writes to disk in the background.
        sp.edit().putStringSet(key, value).apply();
    }
}
