/*
 * Runs a timed BLE scan and reports at most one peripheral, the one with the lowest path loss,
 * through a ScanManager.ScanCallback. Subclasses start and stop the platform scan. Each
 * advertisement passed to onDeviceFound is accepted if it has the legacy service UUID or valid
 * manufacturer data, and accepted ones are added to deviceList on the main looper. A main-looper
 * runnable checks the list every 500 ms. It ends the scan when a device is within the path-loss
 * threshold, when enough steps pass with devices present, or at the timeout. The atomic scanning
 * flag makes late advertisements and queued work do nothing after finishScan.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.oblevex.justinmobile.sdk.JustinBleUuids;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BleScanner {
    private final Logger log;
    protected BluetoothAdapter bluetoothAdapter;
    private final Context context;

    /**
     * Candidates for the current scan. It is cleared on every start and every finish.
     */
    private ScanResultList deviceList;

    private ScanManager.ScanCallback callback;

    /**
     * Number of 500 ms polls the timeout allows, e.g. 5000 ms gives 10. The value is fractional,
     * so 1200 ms gives 2.4 and the scan ends on the third poll.
     */
    private float scanSteps;
    private int stepCount;

    private final float timeoutMs = 5000f;
    private final int defaultTxPower = -8; // Defaults to -8dB
    private final float proximityThreshold = 50f;  // To use Proximity WR in SDK

    private final float scanStepMs = 500f;

    private final AtomicBoolean scanning = new AtomicBoolean();
    private Handler handler;

    /**
     * After this many polls, any listed device is reported even above the threshold. With a 3000
     * ms timeout scanSteps is 6, so poll 6 ends the scan with null first if every device stayed
     * far.
     */
    private float connectSteps = 10f;

    /**
     * The checks run in this order and the first failure throws: no adapter, adapter disabled,
     * location off where legacy permissions apply (fine-location code from Android Q on, coarse
     * below), then any runtime permission error.
     */
    BleScanner(Context context, @NonNull BluetoothManager bluetoothManager) throws JustinException {
        this.log = LoggerFactory.getLogger(BleScanner.class);

        this.context = context;

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            throw new JustinException(JustinErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR);
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new JustinException(JustinErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR);
        }

        if (PermissionChecker.requiresLegacyBluetoothPermissions(context) && !LocationChecks.isLocationEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw new JustinException(JustinErrorCodes.FINE_LOCATION_NOT_ENABLED_ERROR);
            } else {
                throw new JustinException(JustinErrorCodes.COARSE_LOCATION_NOT_ENABLED_ERROR);
            }
        }

        if (PermissionChecker.requiresRuntimePermissions(context)) {
            JustinException permissionError = PermissionChecker.getPermissionError(context);
            if (permissionError != null) {
                throw permissionError;
            }
        }

        if (deviceList == null) {
            deviceList = new ScanResultList();
        } else {
            deviceList.clear();
        }
    }

    /**
     * The flag is cleared first, so a queued poll or a pending add from onDeviceFound does
     * nothing. Then the platform scan stops, the list is emptied and the queued poll is dropped.
     */
    private void finishScan() {
        scanning.set(false);
        stopPlatformScan();
        deviceList.clear();
        if (handler != null) {
            handler.removeCallbacks(scanRunnable);
        }
    }

    public abstract void startPlatformScan();

    public abstract void stopPlatformScan();

    /**
     * The flag is set before startPlatformScan because onDeviceFound drops advertisements while it
     * is false. The first poll is due 500 ms later.
     */
    public void startScan(int timeoutMills, ScanManager.ScanCallback cb) {
        this.callback = cb;
        if (deviceList != null) {
            deviceList.clear();
        }
        stepCount = 0;
        scanSteps = timeoutMills / scanStepMs;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(scanRunnable, (long) scanStepMs);
        scanning.set(true);

        startPlatformScan();
    }

    public void stopScan() {
        finishScan();
    }

    /**
     * Replaces the list rather than clearing it. Adds posted earlier go to whichever list the
     * field holds when they run.
     */
    public void resetDeviceList() {
        deviceList = new ScanResultList();
    }

    private final Runnable scanRunnable = new Runnable() {

        // An ascending sort by path loss puts the closest device first. bestDevice is read before
        // finishScan because finishScan empties the list. An empty list reports null.
        private void finishAndNotify() {
            log.debug("Finished Scanning and calling success");
            if (callback != null) {
                if (deviceList == null || deviceList.getCount() <= 0) {
                    finishScan();
                    callback.onScanResult(null);
                } else {
                    deviceList.sort(new Comparator<ScanResult>() {
                        @Override
                        public int compare(ScanResult lhs, ScanResult rhs) {
                            return lhs.getPathLoss().compareTo(rhs.getPathLoss());
                        }
                    });
                    ScanResult bestDevice = deviceList.get(0);
                    finishScan();
                    callback.onScanResult(bestDevice);
                }
            } else
                finishScan();
        }

        @Override
        public void run() {
            // A poll queued before stopScan can still run once, and the flag makes it a no-op.
            if (!scanning.get())
                return;

            log.debug("CALLED RUNNABLE: " + stepCount);

            boolean foundUnderThreshold = false;
            for (int i = 0; i < deviceList.getCount(); i++) {
                int pathLoss = deviceList.getPathLoss(i);
                if (pathLoss <= proximityThreshold) {
                    foundUnderThreshold = true;
                    log.debug(String.format(Locale.US, "FOUND UNDER THRESHOLD: %d Address: %s", pathLoss, deviceList.get(i).getAddress()));
                } else {
                    log.debug(String.format(Locale.US, "FOUND OVER THRESHOLD: %d Address: %s", pathLoss, deviceList.get(i).getAddress()));
                }
            }

            if (foundUnderThreshold) {
                finishAndNotify();
            } else {
                // Example with a 10000 ms timeout (20 steps): at poll 10 the best listed device is
                // reported even above the threshold, and with an empty list polling continues
                // until poll 20, which reports null.
                stepCount++;
                if (stepCount >= connectSteps && deviceList.getCount() > 0) {
                    log.debug(String.format(Locale.US, "FOUND peripherals OVER pathloss and connecting to the highest after %dms", (int) timeoutMs));
                    finishAndNotify();
                } else if (stepCount >= scanSteps) {
                    log.debug("NO peripherals FOUND BELOW pathloss");
                    // Clearing the list makes finishAndNotify report null even if far devices were
                    // listed.
                    deviceList.clear();
                    finishAndNotify();
                } else {
                    handler.postDelayed(scanRunnable, (long) scanStepMs);
                }
            }
       }
    };

    /**
     * The scan is stopped before the error is reported. Without a callback the failure is only
     * logged.
     */
    protected void failScan() {
        finishScan();
        log.debug("Finished Scanning and calling failure");
        if (callback != null) {
            callback.onError(new JustinException(JustinErrorCodes.BLUETOOTH_SCANNING_ERROR));
        }
    }

    void onDeviceFound(final int rssi, final BluetoothDevice device, final byte[] scanRecord) {
        if (!scanning.get())
            return;

        if (rssi < 0) {
            log.debug(String.format(Locale.US, "New Device: %s @ %d %s", device.getName(), rssi, device.getAddress()));

            SparseArray<ScanRecordParser> parsedScanRecord = ScanRecordParser.parseByType(scanRecord);

            // AD type 0x0A: TX power level
            int pathLoss;
            // Path loss is the advertised TX power minus the RSSI, with -8 as the fallback. For
            // example, no TX power and an RSSI of -55 gives 47, which is within the 50 threshold.
            pathLoss = (parsedScanRecord.get(10) != null ? ScanRecordParser.getTxPower(parsedScanRecord.get(10)) : defaultTxPower) - rssi;

            if (parsedScanRecord.size() == 0) {
                log.debug("Scan Record Empty");
            } else {
                log.debug("Scan Record: " + "MAC=" + device.getAddress() + " PathLoss=" + pathLoss + "dBm TxPower=" + (parsedScanRecord.get(10) == null ? "null" : ScanRecordParser.getTxPower(parsedScanRecord.get(10))) + "dBm Rssi=" + rssi + "dBm " + parsedScanRecord);
            }

            // Either the legacy service UUID or valid manufacturer data is enough to accept the
            // record.
            boolean acceptedScanRecord = false;
            boolean isProximityWr = false;
            boolean isOldWr = false;
            ManufacturerData manufacturerData = null;

            // AD type 0x07: complete list of 128-bit service UUIDs
            if (parsedScanRecord.get(7) != null) {
                byte[] uuidBytes = ScanRecordParser.getUuidBytes(parsedScanRecord.get(7));
                if (Arrays.equals(JustinBleUuids.SERVICE_UUID_BYTES, uuidBytes)) {
                    log.debug("Found legacy device");
                    isOldWr = true;
                    acceptedScanRecord = true;
                }
            }

            // AD type 0xFF: manufacturer specific data
            if (parsedScanRecord.get(255) != null) {
                manufacturerData = ScanRecordParser.parseManufacturerData(parsedScanRecord.get(255));
                if (manufacturerData != null && manufacturerData.isValid()) {
                    acceptedScanRecord = true;
                    log.debug("Found manufacturer data");
                    if (manufacturerData.isProximityWr())
                        isProximityWr = true;
                }
            }

            // A proximity device that also carries the legacy UUID is kept at any path loss.
            // Otherwise it must be within 50 dB.
            if (!isOldWr && isProximityWr) {
                if (pathLoss > proximityThreshold) {
                    log.debug("Proximity WR detected, ignoring peripheral");
                    acceptedScanRecord = false;
                }

            }

            if (acceptedScanRecord && scanning.get()) {
                final ManufacturerData finalManufacturerData = manufacturerData;
                // Adds run on the main looper, the same looper as the polling task, so adds and
                // polls do not interleave. The flag and the range check are repeated here because
                // the scan may have ended in the meantime.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ScanResult result = new ScanResult(device, pathLoss, finalManufacturerData);
                        if (scanning.get() && result.isWithinRange()) {
                            deviceList.add(result);
                            deviceList.notifyDataSetChanged();
                            log.debug("Added device: " + device.getName());
                        }
                    }
                });
            }
        }
    }
}
