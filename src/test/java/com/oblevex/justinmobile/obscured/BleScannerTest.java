/*
 * Runs two scans, each with a fresh LeScanner, and feeds each one two devices directly. One device
 * advertises the ManufacturerData company id with the proximity flag, at RSSI -70 and then -45.
 * The other has a different company id and a stronger RSSI. Each scan's callback records the best
 * result, or none, after the timeout. The test checks that the unknown company is never picked and
 * that the proximity device is picked only when close.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    /**
     * Shared across both rounds, so it ends with one entry per scan.
     */
    private final List<String> picked = new ArrayList<>();

    /** AD 0xFF: company id (least significant byte first), flags (bit 0: proximity). */
    private static byte[] manufacturerData(int companyId, int flags) {
        // The leading 4 is the AD length: one type byte, two company-id bytes and one flags byte.
        return new byte[] {4, (byte) 0xFF, (byte) companyId, (byte) (companyId >> 8), (byte) flags};
    }

    @Test
    public void aLockKnownByItsManufacturerDataIsPickedOnlyFromCloseByWhenItAsksForProximity() throws JustinException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);

        for (int rssi : new int[] {-70, -45}) {
            // A new scanner per round keeps the first round's device from counting in the second.
            LeScanner scanner = new LeScanner(app, manager);
            scanner.startScan(6000, new ScanManager.ScanCallback() {
                @Override
                public void onScanResult(ScanResult bestOrNull) {
                    picked.add(bestOrNull == null ? "none" : bestOrNull.getAddress() + " " + bestOrNull.getPathLoss());
                }

                @Override
                public void onError(JustinException e) {
                    picked.add("error " + e.getErrorCode());
                }
            });
            scanner.onDeviceFound(rssi, adapter.getRemoteDevice("0A:00:00:00:00:01"), manufacturerData(ManufacturerData.COMPANY_ID, 1));
            // This device is stronger than either RSSI but has company 0x1234, so it must never be
            // the one picked.
            scanner.onDeviceFound(-40, adapter.getRemoteDevice("0A:00:00:00:00:02"), manufacturerData(0x1234, 0));
            // Idling past the 6000 ms timeout ends the scan, which then reports its best result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        }
        // Path loss = default TX power (-8) - RSSI: 62 is beyond the proximity limit of 50, 37 within.
        assertEquals(Arrays.asList("none", "0A:00:00:00:00:01 37"), picked);
    }
}
