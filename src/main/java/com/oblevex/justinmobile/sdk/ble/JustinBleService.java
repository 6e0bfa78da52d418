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

import com.oblevex.justinmobile.obscured.AndroidVersionChecker;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;
import com.oblevex.justinmobile.sdk.JustinBleUuids;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
@SuppressWarnings("WeakerAccess")
public class JustinBleService extends Service {

    private final Logger logger = LoggerFactory.getLogger(JustinBleService.class);

    /**
     * Only connect() holds this lock. close() and the callbacks read and clear mBluetoothGatt
     * without it.
     */
    private final Object mGattLock = new Object();

    public final static String ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    public final static String ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED";
    public final static String EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA";

    /**
     * These are internal states, tracked separately from the BluetoothProfile constants reported
     * by the framework.
     */
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;

    private enum CharacteristicSubscriptionType {
        INDICATION,
        NOTIFICATION
    }

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Repeated connected events are ignored so that discovery and the broadcast happen
                // once per connection.
                if(mConnectionState == STATE_CONNECTED) {
                    logger.debug("Received Connected state when already connected");
                    return;
                }

                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);

                logger.debug("Connected to GATT server.");

                // Attempts to discover services after successful connection.
                logger.debug("Attempting to start service discovery");
                // Uses the field rather than the gatt argument, so discovery is skipped if close()
                // has already cleared it.
                if(mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                } else {
                    logger.debug("Attempting to discover services when BluetoothGatt is null");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;

                logger.debug("Disconnected from GATT server.");

                // Closing before the broadcast means a receiver reacting to the disconnect finds
                // mBluetoothGatt already null and can call connect() again.
                close();

                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners get no intent at all.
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

            // The value is logged before the status check, including for failed reads.
            logger.debug("<-- " + ByteUtils.toHexString(characteristic.getValue()));

            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        // There is no @Override, but the signature matches the framework method, so the framework
        // still calls it.
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            logger.debug("<-- " + ByteUtils.toHexString(characteristic.getValue()));

            // Notifications and indications use the same action as reads, so receivers cannot tell
            // them apart.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // A failed write broadcasts nothing. Anyone waiting for ACTION_DATA_WRITE_FINISHED
            // gets no signal.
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
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR, descriptor);
            }
        }
    };

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());

        // Writes the data formatted in HEX.
        final byte[] data = characteristic.getValue();

        // A null or empty value sends the intent without EXTRA_DATA, so receivers must handle the
        // missing extra.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, ByteUtils.toHexString(data));
        }
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattDescriptor descriptor) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());

        // Writes the data formatted in HEX.
        final byte[] data = descriptor.getValue();

        // The same rule applies to descriptors: without a value the extra is omitted.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, ByteUtils.toHexString(data));
        }
        sendBroadcast(intent);
    }

    /**
     * Class used for the client Binder. Gives clients direct access to the service.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives direct object access, so only clients in the same process can use it.
         */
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
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        close();
        // Android calls onUnbind once all clients have unbound, so the GATT connection is released
        // then.
        return super.onUnbind(intent);
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is cached across calls. The adapter is fetched again on every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                logger.warn("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // connect() refuses to run while the adapter is null, so initialize() must have returned
        // true first.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            logger.warn("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            logger.debug("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // The close-and-replace below is one step under the lock, so two connect() calls never
        // both leave a client open.
        synchronized(mGattLock) {

            // Close any previous connection before creating a new one.
            if (mBluetoothGatt != null) {
                logger.info("gatt.close() when connect()");
                // Without this, the old client would stay registered and keep delivering events
                // into the shared mGattCallback.
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }

            // Throws IllegalArgumentException unless the address has the form "00:11:22:AA:BB:CC"
            // with uppercase hex.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                logger.debug("Device not found.  Unable to connect.");
                return false;
            }

            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (AndroidVersionChecker.isMarshmallow()) {

                logger.info("===== Attempting Low Energy TRANSPORT (Marshmallow) =====");

                // autoConnect is false, so the attempt is direct and not retried in the
                // background. TRANSPORT_LE forces LE on dual-mode devices.
                mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

            } else if (AndroidVersionChecker.isLollipop()) {

                try {

                    logger.info("===== Attempting Low Energy TRANSPORT (Lollipop - Reflection) =====");

                    // The four-argument connectGatt is hidden on this level, so it is reached by
                    // reflection. Any reflection failure falls through to the catch.
                    final Method connectGattMethod = device.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);

                    final Field field = device.getClass().getDeclaredField("TRANSPORT_LE");
                    // The field is static, so getInt takes null as its target.
                    int transportLe = field.getInt(null);

                    mBluetoothGatt = (BluetoothGatt) connectGattMethod.invoke(device, this, false, mGattCallback, transportLe);

                } catch (Exception e) {

                    logger.warn("===== Attempting fallback (Lollipop - Reflection) =====", e);

                    // The fallback uses the default transport chosen by the platform.
                    mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

                }

            } else {

                logger.info("===== Attempting Low Energy TRANSPORT (Pre-Lollipop - Classic) =====");

                mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            }


            logger.debug("Trying to create a new connection.");
            // The outcome arrives later through onConnectionStateChange. A true return only means
            // the attempt was issued.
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
        // The result is reported through the callback, which then calls close().
        mBluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        logger.debug("BluetoothLeService Close");
        // Safe to call repeatedly: after the first call the field is null and this returns early.
        if (mBluetoothGatt == null) {
            return;
        }

        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            logger.debug("Error when closing BluetoothGatt: " + e.getLocalizedMessage());
        } finally {
            // The field is cleared even if close() throws, so a broken client is never reused.
            mBluetoothGatt = null;
        }

    }

    public boolean isConnected() {
        // Only this service's own client counts, once its connection is up.
        return mBluetoothGatt != null && mConnectionState == STATE_CONNECTED;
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
        // Android allows one outstanding GATT operation, so this returns false while another is
        // pending.
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Write to a given characteristic.
     * @param characteristic The characteristic to write on.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return false;
        }

        // The caller must set the value on the characteristic before calling. That value is what
        // gets sent.
        logger.debug("--> " + ByteUtils.toHexString(characteristic.getValue()));

        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables indication on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable indication.  False otherwise.
     */
    public boolean enableCharacteristicIndication(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {

        return enableCharacteristicNotificationOrIndication(characteristic, enabled, CharacteristicSubscriptionType.INDICATION);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public boolean enableCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {

        return enableCharacteristicNotificationOrIndication(characteristic, enabled, CharacteristicSubscriptionType.NOTIFICATION);
    }

    private boolean enableCharacteristicNotificationOrIndication(BluetoothGattCharacteristic characteristic,
                                                                 boolean enabled,
                                                                 CharacteristicSubscriptionType type) {

        logger.debug("ENABLING " + type.toString() + "...");

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logger.debug("BluetoothAdapter not initialized");
            return false;
        }

        // This only enables local delivery of changes. The descriptor write below tells the
        // peripheral to send them.
        boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Writes the client characteristic configuration descriptor.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(JustinBleUuids.CLIENT_CONFIG_DESCRIPTOR_UUID));
        byte[] typeValue = !enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : type == CharacteristicSubscriptionType.NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        descriptor.setValue(typeValue);
        // True only if both calls were accepted. The peripheral's confirmation arrives later as
        // ACTION_GATT_WROTE_DESCRIPTOR.
        result &= mBluetoothGatt.writeDescriptor(descriptor);

        if(result) {
            logger.debug(type.toString() + " SUCCESSFULLY ENABLED");
        } else {
            logger.debug(type.toString() + " NOT ENABLED");
        }

        return result;
    }

    /**
     * Retrieves the Justin GATT service of the connected device, wrapped in a list. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} holding the service.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no GATT client, rather than an empty list.
        if (mBluetoothGatt == null) return null;

        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(JustinBleUuids.SERVICE_UUID));

        List<BluetoothGattService> retVal = new ArrayList<>();
        // If the service was not found, the list holds a single null element. It is never empty.
        retVal.add(service);

        return retVal;
    }

}
