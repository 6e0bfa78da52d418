/*
 * Forwards each platform activity lifecycle event unchanged to the wrapped
 * ActivityLifecycleListener, whose default methods let a listener implement only the events it
 * needs. Equality and hash code both come from the wrapped listener, so a fresh adapter can stand
 * for an earlier one when the platform removes callbacks by equality.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Wraps an ActivityLifecycleListener in the platform callback interface. Two adapters of the same
 * listener are equal, so a new adapter unregisters the one registered before.
 */
public class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

    /**
     * Fixed at construction; equals, hashCode and every forwarded event go to it.
     */
    private final ActivityLifecycleListener listener;

    public ActivityLifecycleAdapter(final ActivityLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        listener.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        listener.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        listener.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        listener.onActivityDestroyed(activity);
    }

    @Override
    public boolean equals(Object o) {
        // Two adapters are equal when their listeners are equal; an adapter built with a null
        // listener throws NullPointerException here.
        return o instanceof ActivityLifecycleAdapter && ((ActivityLifecycleAdapter) o).listener.equals(listener);
    }

    @Override
    public int hashCode() {
        // Matches equals, so adapters of one listener land in the same hash bucket.
        return listener.hashCode();
    }
}
