package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * A lock heard during a scan, with its path loss and manufacturer data (null for a lock known
 * only by the service UUID). Once picked, it also carries the key the session opens it with.
 */
public class ScanResult {

    private static final int PROXIMITY_PATH_LOSS = 50;

    private final BluetoothDevice device;
    private final Integer pathLoss;
    private final ManufacturerData manufacturerData;
    private MobileKey mobileKey;

    public ScanResult(BluetoothDevice device, int pathLoss, ManufacturerData manufacturerData) {
        this.device = device;
        this.pathLoss = pathLoss;
        this.manufacturerData = manufacturerData;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public Integer getPathLoss() {
        return pathLoss;
    }

    /**
     * A proximity lock is opened from close by only: within range up to the proximity path loss.
     */
    public boolean isWithinRange() {
        return manufacturerData == null || !manufacturerData.isProximityWr() || pathLoss <= PROXIMITY_PATH_LOSS;
    }

    public MobileKey getMobileKey() {
        return mobileKey;
    }

    public void setMobileKey(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
    }
}
