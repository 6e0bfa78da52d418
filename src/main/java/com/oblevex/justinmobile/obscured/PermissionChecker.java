/*
 * Works out which runtime permissions the reader features need and reports the first missing one
 * as a JustinException, or null when nothing is missing. Runtime checks apply only when the app
 * targets Marshmallow or later and the device also runs Marshmallow or later. getPermissionError
 * checks location first, then Bluetooth. Location is checked only below Android 12: fine location
 * from Android 10 on, coarse location before that.
 */
package com.oblevex.justinmobile.obscured;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public class PermissionChecker {
    public static boolean requiresRuntimePermissions(final Context context) {
        return (LocationChecks.isTargetSdkMarshmallowOrLater(context) && AndroidVersionChecker.isMarshmallowOrLater());
    }

    public static boolean requiresLegacyBluetoothPermissions(Context context) {
        // Android 12 (S) replaced the old Bluetooth permissions with BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT, so the legacy rules stop applying there.
        return requiresRuntimePermissions(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    public static JustinException getPermissionError(final Context context) {
        if (requiresRuntimePermissions(context)) {
            final JustinException locationPermissionError = PermissionChecker.checkLocationPermission(context);
            if (locationPermissionError != null) {
                return locationPermissionError;
            }
            return PermissionChecker.checkBluetoothPermissions(context);
        }
        return null;
    }

    public static JustinException checkBluetoothPermissions(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SCAN is checked before CONNECT, so when both are missing only the scan error is
            // reported.
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return new JustinException(JustinErrorCodes.BLUETOOTH_SCAN_NOT_ENABLED_ERROR);
            }
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return new JustinException(JustinErrorCodes.BLUETOOTH_CONNECT_NOT_ENABLED_ERROR);
            }
        } else {
            final int bluetoothPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
            final int bluetoothAdminPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            // If either legacy permission is missing, the result is the same single error code.
            if (bluetoothPermission != PackageManager.PERMISSION_GRANTED ||
                    bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
                return new JustinException(JustinErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR);
            }
        }
        return null;
    }

    private static JustinException checkLocationPermission(final Context context) {
        // For example, with target 30 a device on API 30 checks fine location, one on API 28
        // checks coarse location, and one on API 31 checks none.
        if (!requiresLegacyBluetoothPermissions(context)) {
            return null;
        }
        final String locationPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION
                : Manifest.permission.ACCESS_COARSE_LOCATION;
        final int permissionGranted = context.checkCallingOrSelfPermission(locationPermission);
        // The error code matches whichever permission was requested above.
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new JustinException(JustinErrorCodes.FINE_LOCATION_PERMISSION_DENIED_ERROR)
                    : new JustinException(JustinErrorCodes.COARSE_LOCATION_PERMISSION_DENIED_ERROR);
        }
        return null;
    }
}
