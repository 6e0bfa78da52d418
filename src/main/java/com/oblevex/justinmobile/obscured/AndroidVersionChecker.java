/*
 * Wraps SDK_INT comparisons so callers test platform levels by name; every method is static and
 * the private constructor prevents instances.
 */
package com.oblevex.justinmobile.obscured;

import android.os.Build;

/**
 * Platform level checks on Build.VERSION.SDK_INT.
 */
public class AndroidVersionChecker {

    private AndroidVersionChecker() {}

    /**
     * API 23 (Marshmallow) or later.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Same as isMarshmallowOrLater: the LE transport is asked for from API 23 on.
     */
    public static boolean isMarshmallow() {
        // Matches every level from 23 up, not 23 alone.
        return isMarshmallowOrLater();
    }

    /**
     * API 21 (Lollipop) or later.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
