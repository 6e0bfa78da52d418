package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Supplies the link layer's key: the session's own key over BLE, or the key selected by
 * installation id (with its writable flag) over HCE. It is the stack's {@link KeySelector}.
 */
public interface FrameOutput extends KeySelector {

    MobileKey getMobileKey();

    Pair<MobileKey, Boolean> createKeyForInstallation(String installationId);

    @Override
    default MobileKey getKey() {
        return getMobileKey();
    }

    @Override
    default Pair<MobileKey, Boolean> selectKey(String installationId) {
        return createKeyForInstallation(installationId);
    }
}
