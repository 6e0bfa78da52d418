/*
 * Front end for BLE scans. Each start stops any running scanner, builds a Lollipop or legacy
 * scanner for the device's Android version, and starts it with the given duration and listener.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public class ScanController {
	public interface DeviceFoundListener {
		void onDeviceFound(BluetoothDevice bestDevice);
	}
	
	private BaseBleScanner scanner;
	private Context context;
	
	public ScanController(Context context) {
		this.context = context;
	}

	/**
	 * Clear the cached scan results.
	 */
	public void clear() {
		if (scanner != null) {
			scanner.clearDevices();
		}
	}

	/**
	 * Stop the scan immediately
	 */
	public void stop() {
		if (scanner != null) {
			scanner.stop();
		}
	}
	
	/**
	 * If a scanner constructor throws, the field keeps the old scanner, which is already stopped.
	 */
	public void start(int scanDurationMs, DeviceFoundListener listener) throws JustinException {
		stop();
		if (AndroidVersionChecker.isLollipop()) {
			scanner = new LollipopBleScanner(context);
		} else {
			scanner = new LegacyBleScanner(context);
		}

		scanner.startScan(scanDurationMs, listener);
	}
}
