/*
 * Base callback that receives a JustinException when an operation fails.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface IJustinBleResultBaseCallbacks {
    void onFailure(JustinException error);
}
