/*
 * Listener that receives the results of a MobileKeyFactory, grouped per operation into started,
 * completed and failed callbacks, plus Bluetooth status callbacks; each failure carries a text
 * description.
 */
package com.ixdarex.android.apps.mobile_key;

import android.content.Context;

import java.util.ArrayList;

public interface MobileKeyInterface {
    void onDeviceInitializationStarted();
    void onDeviceInitializationCompleted(Object object);
    void onDeviceInitializationFailed(String errorDescription);

    void onRegistrationStarted();
    void onRegistrationCompleted(Object object);
    void onRegistrationFailed(String errorDescription);

    void onUnRegistrationStarted();
    void onUnRegistrationCompleted(Object object);
    void onUnRegistrationFailed(String errorDescription);

    void onKeyRequestStarted();
    void onKeysRefreshCompleted(ArrayList<MobileWalletKey> keyList);
    void onKeysRefreshFailed(String errorDescription);
    void onKeysRefreshStarted();
    void onKeyRequestCompleted(ArrayList<MobileWalletKey> keyList);
    void onKeyRequestFailed(String errorDescription);

    void onLockAccessStarted();
    void onLockAccessGranted();
    void onLockAccessFailed(String errorDescription);

    void onBluetoothEnabled();
    void onBluetoothFailed();
    void onBluetoothNotSupported();

    /**
     * Supplies the Android Context that MobileKey uses to initialize Prefs and to create the BLE
     * master device manager.
     */
    Context getApplicationContext();
    Context getContext();
}
