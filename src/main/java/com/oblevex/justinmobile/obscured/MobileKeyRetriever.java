package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Gives the HCE stack the mobile key for the installation id a reader opened.
 */
public interface MobileKeyRetriever {
    MobileKey retrieve(@NonNull String installationId);
}
