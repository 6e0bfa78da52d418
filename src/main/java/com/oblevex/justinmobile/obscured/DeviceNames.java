/*
 * Builds a readable device name from the build's manufacturer and model, capitalising the first
 * letter and not repeating the manufacturer.
 */
package com.oblevex.justinmobile.obscured;

import android.os.Build;

public class DeviceNames {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "abc" with model "abc 5" gives "Abc 5",
        // and with model "Z9" gives "Abc Z9".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
