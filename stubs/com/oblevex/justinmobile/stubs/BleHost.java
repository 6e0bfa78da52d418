package com.oblevex.justinmobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for BLE openings under Robolectric (it stands in for the phone's
 * platform): the app's Bluetooth and location permissions granted, Bluetooth and location turned
 * on, JustinBleService ready to be bound, and time passing on the main looper.
 */
public class BleHost {

    public static void prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class), service.onBind(null));
    }

    /**
     * Lets time pass: the main looper runs in 50 ms steps while the scanner's background threads
     * get real time, until done or maxMs of looper time.
     */
    public static void runUntil(BooleanSupplier done, long maxMs) {
        // On a device, looper time and wall time run together; here each 50 ms of main-looper time
        // is paired with a real sleep of only 5 ms.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
