package com.oblevex.justinmobile.obscured;

/**
 * Base for anonymous lifecycle listeners that override only some of the events.
 */
public abstract class ActivityLifecycleCallbacks implements ActivityLifecycleListener {
}
