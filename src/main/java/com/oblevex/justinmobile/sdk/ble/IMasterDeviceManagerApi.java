/*
 * Outcomes arrive only through the callback; MasterDeviceManagerApi, the implementation shown,
 * posts even its early failures to it.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

/**
 * Facade of the lock opening for a SaltoAccessKey.
 */
public interface IMasterDeviceManagerApi {

    void startLockOpening(SaltoAccessKey saltoAccessKey, IMasterDeviceManagerResultAndDiscoverCallback callback);
}
