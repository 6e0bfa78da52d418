/*
 * Answers two version-dependent questions: whether the app targets Marshmallow or later, and
 * whether location counts as switched on.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;

public class LocationChecks {

    public static boolean isTargetSdkMarshmallowOrLater(final Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return (info.targetSdkVersion >= Build.VERSION_CODES.M);
    }

    public static boolean isLocationEnabled(final @NonNull Context context) {

        // Before Marshmallow, location is reported as enabled without asking LocationManager.
        if (!AndroidVersionChecker.isMarshmallowOrLater()) {
            return true;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            return false;
        }

        try {
            // Only the GPS provider is checked. A missing LocationManager or any exception thrown
            // by it yields false.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (final Exception e) {
            return false;
        }
    }
}
