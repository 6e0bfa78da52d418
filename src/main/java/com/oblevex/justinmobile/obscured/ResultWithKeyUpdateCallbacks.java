package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Also receives the key the tap updated, before the outcome.
 */
public interface ResultWithKeyUpdateCallbacks extends ResultCallbacks {
    void onMobileKeyUpdated(@NonNull MobileKey mobileKey, @NonNull String installationId);
}
