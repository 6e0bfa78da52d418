/*
 * Keeps a process-wide list of lifecycle listeners behind the single INSTANCE; adding and removing
 * are its only operations.
 */
package com.oblevex.justinmobile.obscured;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the lifecycle listeners registered on platforms without Application lifecycle callbacks.
 */
public class ActivityLifecycleManager {

    private static final ActivityLifecycleManager INSTANCE = new ActivityLifecycleManager();

    /**
     * Adding the same listener twice stores it twice; each removeListener call drops one entry
     * matched by equals.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public static ActivityLifecycleManager getInstance() {
        return INSTANCE;
    }

    public void addListener(final ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }
}
