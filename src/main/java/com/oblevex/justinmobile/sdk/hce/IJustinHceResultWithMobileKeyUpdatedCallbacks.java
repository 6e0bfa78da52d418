package com.oblevex.justinmobile.sdk.hce;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Passing this type to createOrUpdateInstance creates JustinHceAdvanced, and only then is
 * onMobileKeyUpdated invoked.
 */
public interface IJustinHceResultWithMobileKeyUpdatedCallbacks extends IJustinHceResultBaseCallbacks{

    /**
     * This method is invoked when the mobile key is updated (renewed) by the Justin library.
     *
     * @param mobileKey The updated mobile key
     * @param locationId The locationId identifier
     */
    void onMobileKeyUpdated(@NonNull MobileKey mobileKey, @NonNull String locationId);
}
