package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The scan controller of the 3.1.0 engine: its scanner is a {@link BleScanner} for the platform,
 * and it reports the best {@link ScanResult}, or null when no lock was picked in time.
 */
public class ScanManager extends ScanController {

    public interface ScanCallback {
        void onScanResult(ScanResult bestOrNull);

        void onError(JustinException e);
    }

    private final Context context;
    private BleScanner scanner;

    public ScanManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Builds a new scanner, which throws when Bluetooth, location or a permission is missing, and
     * starts it.
     */
    public void start(int timeoutMs, ScanCallback callback) throws JustinException {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (AndroidVersionChecker.isLollipop()) {
            scanner = new LeScanner(context, bluetoothManager);
        } else {
            scanner = new LegacyLeScanner(context, bluetoothManager);
        }
        scanner.startScan(timeoutMs, callback);
    }

    @Override
    public void stop() {
        super.stop();
        if (scanner != null) {
            scanner.stopScan();
        }
    }
}
