/*
 * Wraps one SharedPreferences file in static string getters and setters shared by the whole
 * process.
 */
package com.ixdarex.android.apps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's stored values. Backed by SharedPreferences, so values survive a
 * process restart; initPrefs must run before any other method.
 */
public final class Prefs {
    private static final String NAME = "mobile_key_prefs";
    /**
     * Null until initPrefs runs; every other method dereferences it and throws
     * NullPointerException before that.
     */
    private static SharedPreferences prefs;

    private Prefs() {
    }

    public static void initPrefs(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, while getString sees the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
