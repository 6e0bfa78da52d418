/*
 * Feeds BleScanner from the BluetoothAdapter LE scan used before API 21. startLeScan and
 * stopLeScan must receive the same callback instance, so it is kept in a final field. Each
 * advertisement goes on to onDeviceFound.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The platform scan before API 21.
 */
class LegacyLeScanner extends BleScanner {

    private final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The arguments are reordered: rssi comes first for onDeviceFound.
            onDeviceFound(rssi, device, scanRecord);
        }
    };

    LegacyLeScanner(Context context, BluetoothManager bluetoothManager) throws JustinException {
        super(context, bluetoothManager);
    }

    @Override
    public void startPlatformScan() {
        // A false return means the platform did not start the scan, reported through failScan.
        if (!bluetoothAdapter.startLeScan(leCallback)) {
            failScan();
        }
    }

    @Override
    public void stopPlatformScan() {
        bluetoothAdapter.stopLeScan(leCallback);
    }
}
