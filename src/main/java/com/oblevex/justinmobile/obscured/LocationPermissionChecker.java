package com.oblevex.justinmobile.obscured;

import android.content.Context;

/**
 * Location permission (and, through GpsRequirement, location services) is needed for BLE scans
 * under the same rule as runtime permissions.
 */
public class LocationPermissionChecker extends PermissionChecker {

    public static boolean isRequired(Context context) {
        return requiresRuntimePermissions(context);
    }
}
