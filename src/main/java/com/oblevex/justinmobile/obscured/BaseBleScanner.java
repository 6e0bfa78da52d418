/*
 * Scans for BLE peripherals that advertise the Justin service UUID and reports the one with the
 * lowest path loss to a DeviceFoundListener. startScan resets the list, schedules scanTask on the
 * main looper every scanIntervalMs, and starts the subclass scan on a new thread. Subclasses pass
 * results to processScanResult, which turns them into path loss and adds them on the main thread.
 * scanTask ends the scan as soon as a device is within rssiThreshold, after connectScanCount ticks
 * if any device was seen, or after scanLimit ticks. The scanning flag is shared across these
 * threads, and each step checks it first.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.oblevex.justinmobile.sdk.JustinBleUuids;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseBleScanner {
	private Logger log = LoggerFactory.getLogger(BaseBleScanner.class);
	protected static String tag = ClassTags.getTag(LollipopBleScanner.class);
	
	// Class Settings
	private final float scanDurationMs = 5000f;
	private final int defaultTxPower = -8;
	
	// Custom Values
	protected float rssiThreshold = 50f;
	protected float scanIntervalMs = 500f;
	protected float scanLimit;
	/**
	 * 5000 / 500 = 10 ticks, so after about five seconds scanTask settles for the best device
	 * found so far.
	 */
	protected float connectScanCount = scanDurationMs / scanIntervalMs;
	
	// Initialisation
	protected Context context;
	protected ScanController.DeviceFoundListener listener;
	protected AtomicBoolean scanning = new AtomicBoolean();
	protected BluetoothAdapter bluetoothAdapter;
	protected int scanCount;
	private Handler handler;
	protected DeviceList deviceList;

	/**
	 * Creates the scanner and checks that Bluetooth (and GPS where required) is available
	 */
	public BaseBleScanner(Context context) throws JustinException {
		this.context = context;
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			throw new JustinException(JustinErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR);
		}
		if (!bluetoothAdapter.isEnabled()) {
			throw new JustinException(JustinErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR);
		}

		if (GpsRequirement.isRequired(this.context)) {
			if (!isGpsEnabled()) {
				throw new JustinException(JustinErrorCodes.COARSE_LOCATION_NOT_ENABLED_ERROR);
			}
		}

		if (deviceList == null) {
			deviceList = new DeviceList();
		} else {
			deviceList.clear();
		}
	}

	/**
	 * Starts the platform specific scan
	 */
	public abstract void beginScan();

	public abstract void stopScan();

	public void startScan(int scanDurationMs, ScanController.DeviceFoundListener listener) {
		this.listener = listener;

		if (deviceList != null) {
			deviceList.clear();
		}

		scanCount = 0;
		// This is float division: 3000 ms gives 6 ticks and 8000 ms gives 16. Below 5000 ms,
		// scanLimit is reached before connectScanCount, so devices seen but above rssiThreshold
		// are cleared and null is reported.
		scanLimit = scanDurationMs / scanIntervalMs;

		
		this.handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(scanTask, (long) scanIntervalMs);

		// Set before beginScan runs, because processScanResult drops every result while this flag
		// is false.
		scanning.set(true);

		runInBackground(new Runnable() {
			@Override
			public void run() {
				beginScan();
			}
		});
	}

	/**
	 * Clears the Device List
	 */
	public void clearDevices() {
		// Replaces the list object; unlike cancelScan, this leaves scanning and the scheduled task
		// running.
		deviceList = new DeviceList();
	}

	/**
	 * Cancels the current scan, without calling a callback
	 */
	private void cancelScan() {
		scanning.set(false);

		this.stopScan();
		deviceList.clear();

		// handler is null when startScan was never called.
		if (handler != null) {
			handler.removeCallbacks(scanTask);
		}
	}

	/**
	 * Called from the different types of scanner, when there's a new scan result.
	 * 
	 * @param rssi the received signal strength
	 * @param device the scanned device
	 * @param scanRecord the raw advertising data
	 */
	protected void processScanResult(final int rssi, final BluetoothDevice device, byte[] scanRecord) {
		// Ignores results that arrive after scanning stopped, and any RSSI of zero or above.
		if (!scanning.get() || rssi >= 0) {
			return;
		}

		log.debug(String.format(Locale.US, "New LE Device: %s @ %d", device.getName(), rssi));

		// Used when the advertisement carries no TX power field (type 10).
		int txPower = defaultTxPower;

		final List<ScanRecordParser> recordList = ScanRecordParser.parse(scanRecord);

		if (recordList.size() == 0) {
			log.debug("Scan Record Empty");
		} else {
			log.debug("Scan Record: " + TextUtils.join(",", recordList));
		}

		boolean hasJustinUuid = false;
		for (ScanRecordParser scanRecordParser : recordList) {
			// 7: complete list of 128-bit service UUIDs
			if (scanRecordParser.getType() == 7) {
				byte[] serviceUuid = ScanRecordParser.getData(scanRecordParser);

				if (Arrays.equals(JustinBleUuids.SERVICE_UUID_BYTES, serviceUuid)) {
					hasJustinUuid = true;
					continue;
				}
			}

			// 10: TX power level
			if (scanRecordParser.getType() == 10) {
				txPower = ScanRecordParser.getDataAsInt(scanRecordParser);
			}
		}

		log.debug("Found: " + hasJustinUuid);

		if (!hasJustinUuid) {
			return;
		}

		if (!scanning.get()) {
			return;
		}

		// Path loss is TX power minus the received RSSI, for example -8 - (-60) = 52; a smaller
		// value means a stronger signal.
		final int adjustedRssi = txPower - rssi;
		// The list is only touched on the main looper, where scanTask also reads it. scanning is
		// checked again because the scan may have ended while this task was queued.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!scanning.get()) {
					return;
				}

				deviceList.add(adjustedRssi, device);
				deviceList.notifyDataSetChanged();
				log.debug("Added device: " + device.getName());
			}
		});
	}

	private Runnable scanTask = new Runnable() {
		@Override
		public void run() {
			if (!scanning.get()) {
				return;
			}

			boolean hasFoundOverThreshold = false;

			log.debug("CALLED RUNNABLE: " + scanCount);

			// Any device with path loss at or below rssiThreshold ends the scan at once; with the
			// default of 50, a loss of 45 qualifies but 52 does not.
			for (int i = 0; i < deviceList.getCount(); i++) {
				int foundRssi = deviceList.getPathLoss(i);

				if (foundRssi <= rssiThreshold) {
					hasFoundOverThreshold = true;
					log.debug(String.format(Locale.US, "FOUND OVER THRESHOLD: %d Address: %s", foundRssi,
							deviceList.getDevice(i).getAddress()));
					continue;
				}

				log.debug(String.format(Locale.US, "FOUND UNDER THRESHOLD: %d Address: %s", foundRssi,
						deviceList.getDevice(i).getAddress()));
			}

			if (hasFoundOverThreshold) {
				finishScan();
				return;
			}

			scanCount++;

			if (scanCount >= connectScanCount && deviceList.getCount() > 0) {
				log.debug(String.format(Locale.US, "FOUND peripherals OVER pathloss and connecting to the highest after %dms",
						(int) scanDurationMs));
				finishScan();
				return;
			}

			// Reached only when no device qualified by the earlier checks; the list is cleared so
			// the listener receives null.
			if (scanCount >= scanLimit) {
				log.debug("NO peripherals FOUND BELOW pathloss");
				deviceList.clear();
				finishScan();
				return;
			}

			// The task reschedules itself; the chain ends only through finishScan or when scanning
			// is cleared.
			handler.postDelayed(scanTask, (int) scanIntervalMs);
		}

		// Stops the radio scan and this task before calling back. The listener then receives
		// either null or, after sorting, the device with the lowest path loss.
		private void finishScan() {
			scanning.set(false);
			log.debug("Finished Scanning");

			BaseBleScanner.this.stopScan();
			handler.removeCallbacks(this);

			if (listener == null) {
				return;
			}

			if (deviceList == null || deviceList.getCount() <= 0) {
				listener.onDeviceFound(null);
				return;
			}

			sortDevicesByRssi();
			listener.onDeviceFound(deviceList.getDevice(0));
		}
	};

	/**
	 * Stops the scanner and sets it to not scanning
	 */
	public void stop() {
		cancelScan();
	}

	/**
	 * Sorts the device list so the device with the lowest path loss is at index 0
	 */
	private void sortDevicesByRssi() {
		if (deviceList == null || deviceList.getCount() <= 1) {
			return;
		}

		deviceList.sort(new Comparator<Pair2<Integer, BluetoothDevice>>() {
			@Override
			public int compare(Pair2<Integer, BluetoothDevice> lhs, Pair2<Integer, BluetoothDevice> rhs) {

				// Sorts by ascending path loss, so 40 comes before 52 and index 0 holds the lowest
				// loss.
				return lhs.first.compareTo(rhs.first);
			}

		});
	}

	/**
	 * Each call starts a new, unpooled thread, and the scan callbacks use it for every result.
	 */
	void runInBackground(final Runnable r) {
		new Thread(r).start();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean isGpsEnabled() {
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		try {
			// Any failure of the location lookup counts as disabled, so the constructor throws.
			return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e) {
			return false;
		}
	}

}
