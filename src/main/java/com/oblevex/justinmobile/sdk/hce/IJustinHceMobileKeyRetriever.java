package com.oblevex.justinmobile.sdk.hce;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Implemented by the app; JustinHceBase forwards every key request from the HCE exchange to
 * retrieve.
 */
public interface IJustinHceMobileKeyRetriever {

    /**
     * Provides the {@linkplain MobileKey Mobile Key} used for the HCE (Host Card Emulation)
     * exchange with the lock.
     *
     * @param mobileKeyUniqueId a unique identifier for the requested mobile key.
     * @return the mobile key to be used to communicate with the lock.
     */
    MobileKey retrieve(@NonNull String mobileKeyUniqueId);
}
