/*
 * Lollipop-and-later scanner using BluetoothLeScanner in low-latency mode. Results arrive singly
 * or in batches, and each is handled on its own thread. Only results listing the Justin service
 * UUID are forwarded, with their raw bytes, to processScanResult, which parses them again.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.oblevex.justinmobile.sdk.JustinBleUuids;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopBleScanner extends BaseBleScanner {
	public LollipopBleScanner(Context context) throws JustinException {
		super(context);
		tag = ClassTags.getTag(LollipopBleScanner.class);
	}

	@Override
	public void beginScan() {
		@SuppressWarnings("deprecation")
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		// No filters are given, so every advertisement is delivered and the filtering happens in
		// handleScanResult.
		scanner.startScan(new ArrayList<ScanFilter>(), settings, scanCallback);
	}

	@Override
	public void stopScan() {
		@SuppressWarnings("deprecation")
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		// getBluetoothLeScanner returns null while Bluetooth is off, so stopping is skipped in
		// that case.
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	// ################################## LISTENERS
	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);
			runInBackground(new Runnable() {
				@Override
				public void run() {
					handleScanResult(result);
				}
			});
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (final ScanResult result : results) {
				runInBackground(new Runnable() {
					@Override
					public void run() {
						handleScanResult(result);
					}
				});
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// Failures are not reported here. scanTask keeps ticking and ends the scan at its tick
			// limit, which gives the listener null.
			super.onScanFailed(errorCode);
		}

		private void handleScanResult(ScanResult result) {
			int rssi = result.getRssi();
			BluetoothDevice device = result.getDevice();
			ScanRecord record = result.getScanRecord();

			// Records without raw bytes or without any service UUID list are dropped before the
			// UUID check.
			if (record == null || record.getBytes() == null) {
				return;

			}

			boolean hasJustinUuid = false;
			List<ParcelUuid> uuidList = record.getServiceUuids();

			if (uuidList == null) {
				return;
			}

			for (int i = 0; i < uuidList.size(); i++) {
				// Once a match is found, the remaining entries are skipped.
				if (hasJustinUuid) {
					continue;
				}

				ParcelUuid parcelUuid = uuidList.get(i);
				if (parcelUuid.equals(ParcelUuid.fromString(JustinBleUuids.SERVICE_UUID))) {
					hasJustinUuid = true;
				}
			}

			if (hasJustinUuid) {
				// processScanResult re-parses these bytes and still requires a complete 128-bit
				// UUID list (type 7) that matches the service, so a UUID present only in another
				// field is rejected there.
				processScanResult(rssi, device, record.getBytes());
			}
		}
	};
}
