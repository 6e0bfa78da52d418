package com.oblevex.justinmobile.sdk.ble;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;
import com.oblevex.justinmobile.obscured.Platform;
import com.oblevex.justinmobile.sdk.JustinBleUuids;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class JustinBleService extends Service {

    /**
     * These actions go only to receivers in this app's package. Characteristic or descriptor bytes
     * travel as a hex string in EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    public final static String ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED";
    public final static String EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA";

    private Logger logger = LoggerFactory.getLogger(JustinBleService.class);
    /**
     * Held only by connect(), so closing the old handle and opening a new one never interleave
     * between two connect calls.
     */
    private final Object mGattLock = new Object();
    private final IBinder mBinder = new LocalBinder();

    /**
     * These are private states for this service and are not the same values as the
     * BluetoothProfile constants.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private enum NotifyMode {
        INDICATION,
        NOTIFICATION
    }

    // Implements callback methods for GATT events that the app cares about.  For example, connection change, onServicesDiscovered and onCharacteristicRead.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A repeated connected callback is ignored, so the broadcast and service discovery
                // happen once per connection.
                if(mConnectionState == STATE_CONNECTED) {
                    logger.debug("Received Connected state when already connected");
                    return;
                }

                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                logger.debug("Connected to GATT server.");
                // Attempts to discover services after successful connection.
                logger.debug("Attempting to start service discovery");
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                } else {
                    logger.debug("Attempting to discoer services when BluetoothGatt is null");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                logger.debug("Disconnected from GATT server.");
                // The handle is released before listeners hear of the disconnect, so anything
                // reacting to the broadcast finds no stale handle here.
                close();
                broadcastUpdate(intentAction);

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success is broadcast. On failure, listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no signal at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logger.debug("Services Successfully discovered");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                logger.debug("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            logger.debug("<-- " + ByteUtils.toHexString(characteristic.getValue()));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed read is logged but not broadcast.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            logger.debug("<-- " + ByteUtils.toHexString(characteristic.getValue()));
            // Notifications and indications carry no status and are always forwarded as
            // ACTION_DATA_AVAILABLE.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // A failed write sends no ACTION_DATA_WRITE_FINISHED, so a sender waiting for it hears
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_WRITE_FINISHED, characteristic);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            super.onReliableWriteCompleted(gatt, status);
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                           BluetoothGattDescriptor descriptor,
                                           int status) {
            // ACTION_GATT_WROTE_DESCRIPTOR confirms the peer accepted the notify or indicate
            // setting; failures are not reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR, descriptor);
            }
        }

    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Writes the data formatted in HEX.
        final byte[] data = characteristic.getValue();
        // EXTRA_DATA is left out when the value is null or empty. Receivers must treat a missing
        // extra as no data.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, ByteUtils.toHexString(data));
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 final BluetoothGattDescriptor descriptor) {

        final Intent intent = new Intent(action);

        //Get data from descriptor
        final byte[] data = descriptor.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, ByteUtils.toHexString(data));
        }

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Make sure that BluetoothGatt.close() is called such that resources are cleaned up properly.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // Looked up once; later calls reuse the manager but fetch the adapter again.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                logger.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            logger.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection call was initiated successfully.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean connect(final String address) {

        // Returns false until initialize() has succeeded.
        if (mBluetoothAdapter == null || address == null) {
            logger.debug("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        synchronized(mGattLock) {

            // Close any previous connection.
            if (mBluetoothGatt != null) {

                logger.info("gatt.close() when connect()");
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                logger.debug("Device not found.  Unable to connect.");
                return false;
            }

            // From Marshmallow on, LE transport is requested directly so dual-mode devices are not
            // reached over classic Bluetooth.
            if (Platform.isMarshmallowOrLater()) {
                logger.info("===== Attempting LE TRANSPORT (Marshmallow) =====");
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

            } else if (Platform.isLollipop()) {
                try {
                    logger.info("===== Attempting LE TRANSPORT (Lollipop - Reflection) =====");
                    // On Lollipop the transport overload and its TRANSPORT_LE constant are looked
                    // up by reflection. Any failure falls back to the plain overload.
                    Method connectGatt = device.getClass().getDeclaredMethod("connectGatt",
                            Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                    int TRANSPORT_LE = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                    mBluetoothGatt = (BluetoothGatt) connectGatt.invoke(device, this, false, mGattCallback, TRANSPORT_LE);
                } catch (Exception e) {
                    // Failed, fallback
                    logger.debug("===== Attempting fallback (Lollipop - Reflection) =====", e);
                    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
                }

            } else {
                logger.info("===== Attempting LE TRANSPORT (Pre-Lollipop - Classic) =====");
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            }

            logger.debug("Trying to create a new connection.");
            // True means only that the request was issued. Connection is confirmed later through
            // ACTION_GATT_CONNECTED, then ACTION_GATT_SERVICES_DISCOVERED.
            mConnectionState = STATE_CONNECTING;

            return true;
        }
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return;
        }
        // Completion arrives asynchronously; the disconnected callback then calls close() and
        // broadcasts ACTION_GATT_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {

        logger.debug("BluetoothLeService Close");
        // Safe to call repeatedly; it is reached from onUnbind, from the disconnected callback and
        // from explicit calls.
        if (mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return false;
        }

        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The bytes to send must already be set on the characteristic. True only means the write was
     * queued; completion comes as ACTION_DATA_WRITE_FINISHED.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return false;
        }
        logger.debug("--> " + ByteUtils.toHexString(characteristic.getValue()));
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables indications for a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable indication.  False otherwise.
     */
    public boolean enableCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return enableCharacteristicNotificationOrIndication(characteristic, enabled, NotifyMode.INDICATION);
    }

    /**
     * Enables or disables notifications for a given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public boolean enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return enableCharacteristicNotificationOrIndication(characteristic, enabled, NotifyMode.NOTIFICATION);
    }

    private boolean enableCharacteristicNotificationOrIndication(BluetoothGattCharacteristic characteristic, boolean enabled,
                                                                 NotifyMode type) {
        logger.debug("ENABLING " + type.toString() + "...");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return false;
        }

        // setCharacteristicNotification only enables local delivery. The descriptor write is what
        // asks the peer to send. The result is true only if both requests were accepted.
        boolean success = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(JustinBleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID));
        descriptor.setValue(type == NotifyMode.NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                                              BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        success &= mBluetoothGatt.writeDescriptor(descriptor);

        if (success) {
            logger.debug(type.toString() + " SUCCESSFULLY ENABLED");
        } else {
            logger.debug(type.toString() + " NOT ENABLED");
        }

        return success;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A list of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when not connected, so callers must check before iterating.
        if (mBluetoothGatt == null) return null;

        //We are using only one service
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(JustinBleUuids.SERVICE_UUID));
        List<BluetoothGattService> discoveredServices = new ArrayList<>();
        discoveredServices.add(service);

        return discoveredServices;
    }

    public boolean isConnected() {
        // This checks the system's list of GATT-connected devices rather than mConnectionState,
        // and returns false before initialize().
        return mBluetoothManager != null && !mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).isEmpty();
    }
}
