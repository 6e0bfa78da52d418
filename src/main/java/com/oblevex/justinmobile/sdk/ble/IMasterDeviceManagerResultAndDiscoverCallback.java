/*
 * MasterDeviceManagerApi forwards the engine's three callbacks here one to one.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

/**
 * Callback of a lock opening started through IMasterDeviceManagerApi, called on the main thread.
 */
public interface IMasterDeviceManagerResultAndDiscoverCallback {

    /**
     * Called when a lock has been found, before the key exchange.
     */
    void onPeripheralFound();

    /**
     * Called when the lock answered; status is the lock's status byte (2: access granted).
     */
    void onSuccess(int status);

    /**
     * The exception carries the engine's error code unchanged, including the invalid-key code
     * raised before the engine starts.
     */
    void onFailure(SaltoException saltoException);
}
