/*
 * Contract for a mobile-key provider that initializes, registers, fetches keys, opens a lock and
 * clears keys, reporting results to a MobileKeyInterface listener.
 */
package com.ixdarex.android.apps.mobile_key;

import com.google.gson.JsonObject;

public interface MobileKeyFactory {
    void setContext(MobileKeyInterface context);
    void initialize(JsonObject settings);
    void register(String deviceId, String pin, String lastName, String roomNumber);
    void unRegister();
    void requestKeys(Object object);
    void refreshKeys();
    void accessLock();
    boolean isReady();
    void cancelLockAccess();
    void revokeKeys();
    void onDestroy();
}
