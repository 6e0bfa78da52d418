package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.ArrayList;

/**
 * The platform scan from API 21 on. Every advertisement goes to onDeviceFound unfiltered, as
 * BleScanner also accepts locks known only by their manufacturer data.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LeScanner extends BleScanner {

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            if (result.getScanRecord() != null) {
                onDeviceFound(result.getRssi(), result.getDevice(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            failScan();
        }
    };

    LeScanner(Context context, BluetoothManager bluetoothManager) throws JustinException {
        super(context, bluetoothManager);
    }

    @Override
    public void startPlatformScan() {
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
    }

    @Override
    public void stopPlatformScan() {
        // Null while Bluetooth is off.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
