/*
 * Callback set that adds a peripheral-found notice to result callbacks.
 */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleResultAndDiscoverCallbacks extends IJustinBleResultCallbacks {
    void onPeripheralFound();
}
