/*
 * Implementations also receive the result and failure callbacks inherited from
 * IJustinBleResultCallback.
 */
package com.oblevex.justinmobile.sdk.ble;

/**
 * Adds a notice, on the main thread, when a lock has been picked and the opening starts.
 */
public interface IJustinBleResultAndDiscoverCallback extends IJustinBleResultCallback {

    void onPeripheralFound();

}
