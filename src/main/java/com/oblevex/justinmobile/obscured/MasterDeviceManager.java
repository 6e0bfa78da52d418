package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Connects to a picked lock and runs the key exchange its protocol version asks for.
 */
public interface MasterDeviceManager {

    void connect(BluetoothDevice device, MobileKey key, int retries, KeyExchangeCallback callback);

    void cancel();
}
