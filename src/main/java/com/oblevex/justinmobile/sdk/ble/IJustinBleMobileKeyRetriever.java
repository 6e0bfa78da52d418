package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * <p>
 * Callback interface to retrieve a {@link MobileKey} object.
 * </p>
 */
public interface IJustinBleMobileKeyRetriever {

    /**
     * Retrieves a valid {@link MobileKey}
     * @return valid {@link MobileKey}
     */
    MobileKey retrieve();

}
