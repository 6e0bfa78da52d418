/*
 * Keeps a process-wide map from technology to an on/off flag behind static methods, and creates it
 * on first use with double-checked locking. A technology that was never set counts as disabled.
 */
package com.oblevex.justinmobile.obscured;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TechnologyRegistry {

    public enum Technology {
        None,
        HCE,
        BLE
    }

    private static volatile TechnologyRegistry instance = null;
    private static Map<Technology, Boolean> enabledMap;

    private TechnologyRegistry() {
        enabledMap = new HashMap<>();
    }

    private static void ensureInitialized() {
        if (instance == null) {
            synchronized (TechnologyRegistry.class) {
                if (instance == null) {
                    enabledMap = new HashMap<>();
                    instance = new TechnologyRegistry();
                }
            }
        }
    }

    public static boolean isEnabled(Technology technology) {
        ensureInitialized();
        // An absent key reads as false rather than being unboxed from null.
        if (!enabledMap.containsKey(technology))
            return false;

        return enabledMap.get(technology);
    }

    public static void setEnabled(Technology technology, boolean enabled) {
        ensureInitialized();
        enabledMap.put(technology, enabled);
    }

    public static Set<Technology> getEnabledTechnologies() {
        ensureInitialized();
        // Returns the map's live key set: every technology passed to setEnabled, including those
        // set to false.
        return enabledMap.keySet();
    }
}
