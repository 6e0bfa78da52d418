/*
 * Static helpers over the app's default SharedPreferences, kept non-instantiable by the private
 * constructor.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Strings kept in the app's default shared preferences.
 */
public class PreferenceStore {

    private PreferenceStore() {}

    public static String getString(final Context context, final String key, final String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(final Context context, final String key, final String value) {
        // apply updates the in-memory value at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
