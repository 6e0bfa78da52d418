/*
 * Supplies mobile keys: selectKey returns the key for a name, paired with a Boolean.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

public interface KeySelector {
    MobileKey getKey();

    Pair<MobileKey, Boolean> selectKey(String keyId);
}
