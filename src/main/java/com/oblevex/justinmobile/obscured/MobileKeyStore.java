package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Holds the latest renewed mobile key in memory.
 */
public class MobileKeyStore {

    private static volatile MobileKey current;

    public static void store(MobileKey key) {
        current = key;
    }

    public static MobileKey get() {
        return current;
    }
}
