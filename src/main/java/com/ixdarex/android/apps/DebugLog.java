package com.ixdarex.android.apps;

/**
 * No-op logger; every call is discarded.
 */
@SuppressWarnings("unused")
public class DebugLog {
    /**
     * Callers still evaluate their arguments, so string concatenation still runs.
     */
    public static void i(String TAG, String msg) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void e(String tag, String log) {
    }
}
