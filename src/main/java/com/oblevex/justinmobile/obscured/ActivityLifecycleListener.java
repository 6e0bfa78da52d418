/*
 * Declares the seven activity lifecycle callbacks as empty default methods, so an implementer
 * overrides only the events it reacts to and ActivityLifecycleAdapter can forward every event
 * without checks.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity lifecycle events; a listener overrides only those it needs, the rest are ignored.
 */
public interface ActivityLifecycleListener {

    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    default void onActivityStarted(Activity activity) {}

    default void onActivityResumed(Activity activity) {}

    default void onActivityPaused(Activity activity) {}

    default void onActivityStopped(Activity activity) {}

    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    default void onActivityDestroyed(Activity activity) {}
}
