package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * <p>
 * Callback to be informed of the result of a lock opening operation.
 * </p>
 */
public interface IJustinBleResultCallback {

    /**
     * Called when the operation is successful.
     * @param status status of the operation performed
     */
    void onSuccess(int status);

    /**
     * Called when the operation fails.
     * @param justinException Exception describing the cause of the error
     */
    void onFailure(JustinException justinException);

}
