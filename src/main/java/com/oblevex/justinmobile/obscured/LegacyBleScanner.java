/*
 * Pre-Lollipop scanner built on BluetoothAdapter.startLeScan. Each callback result is moved to a
 * new thread and passed to processScanResult, which does all the filtering.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class LegacyBleScanner extends BaseBleScanner {
	@Override
	public void beginScan() {
		bluetoothAdapter.startLeScan(leCallback);
	}

	@Override
	public void stopScan() {
		// Must pass the same callback instance given to startLeScan, since the adapter identifies
		// the scan by it.
		bluetoothAdapter.stopLeScan(leCallback);
	}

	// ################################## CONSTRUCTORS

	public LegacyBleScanner(Context context) throws JustinException {
		super(context);
		// tag is static, so this assignment changes it for every scanner instance.
		tag = ClassTags.getTag(LegacyBleScanner.class);
	}

	// ################################## LISTENERS
	private BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			runInBackground(new Runnable() {
				@Override
				public void run() {
					processScanResult(rssi, device, scanRecord);
				}
			});
		}
	};
}
