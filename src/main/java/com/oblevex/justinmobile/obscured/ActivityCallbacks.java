/*
 * Routes an activity lifecycle listener to one of two registries depending on platform level:
 * below Ice Cream Sandwich it goes to the shared ActivityLifecycleManager instance, otherwise it
 * is wrapped in an ActivityLifecycleAdapter and handed to the Application. register and unregister
 * branch on the same flag, so a listener is always removed through the same path that added it.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

public class ActivityCallbacks {

    /**
     * Evaluated once when the class loads, so every later register and unregister call takes the
     * same branch.
     */
    public static final boolean isLegacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    public static void register(Application application, ActivityLifecycleListener callback) {
        if (isLegacyApi) {
            registerLegacy(callback);
        } else {
            registerCallbacks(application, callback);
        }
    }

    private static void registerLegacy(ActivityLifecycleListener callback) {
        ActivityLifecycleManager.getInstance().addListener(callback);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerCallbacks(Application application, ActivityLifecycleListener callback) {
        // The annotation lets this newer API call compile; it is reached only when isLegacyApi is
        // false.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter(callback));
    }

    private static void unregisterLegacy(ActivityLifecycleListener callback) {
        ActivityLifecycleManager.getInstance().removeListener(callback);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void unregisterCallbacks(Application application, ActivityLifecycleListener callback) {
        application.unregisterActivityLifecycleCallbacks(new ActivityLifecycleAdapter(callback));
    }

    public static void unregister(Application application, ActivityLifecycleListener callback) {
        if (isLegacyApi) {
            unregisterLegacy(callback);
        } else {
            unregisterCallbacks(application, callback);
        }
    }
}
