/*
 * Runs the second-generation key exchange by relaying bytes between the lock and a JustinStack0100
 * protocol stack. onKeyReceived creates the stack, registers the GATT receiver and enables
 * notifications. Each ACTION_DATA_AVAILABLE broadcast is decoded from hex and handed to the stack,
 * and the stack's reply is written back to the characteristic ending 0003. The coordinator passes
 * itself to the stack in both constructor slots, supplying the key through getKey and error codes
 * through setDefaultErrorCode. Any failure or disconnect goes through resetSession, which reports
 * via onComplete.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("nls")
public class ProtocolV2Coordinator extends AbstractKeyHandler implements KeySelector, HceCallback {

    private Logger logger = LoggerFactory.getLogger(ProtocolV2Coordinator.class);

    private KeyExchangeCallback callback;

    /**
     * Exists from onKeyReceived until resetSession; data arriving without a stack is treated as a
     * protocol error.
     */
    private JustinStack0100 stack;

    /**
     * Reported by onComplete when the key holds no status. It starts at 400 for each key and is
     * overwritten before any failure reset.
     */
    private int errorCode = JustinErrorCodes.CONNECTION_GENERAL_ERROR;

    public ProtocolV2Coordinator(Context context, JustinBleService bleService, KeyExchangeCallback callback, ConnectionState connectionState ) {
        super(context, bleService, connectionState);

        this.callback = callback;
    }

    /**
     * Built once per instance but registered on every call, so onKeyReceived unregisters first.
     */
    private void registerGattReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!connectionState.isRunning()) {
                        callback.onError(new JustinException(JustinErrorCodes.OPERATION_CANCELLED_ERROR), false);
                        return;
                    }

                    final String action = intent.getAction();
                    if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        logger.debug("ACTION_GATT_CONNECTED received");
                        connectionState.setConnected(true);
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        logger.debug("ACTION_GATT_DISCONNECTED received");
                        // A disconnect ends the session; onComplete reports the key result or the
                        // stored error code.
                        resetSession();
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        final String response = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                        logger.debug("ACTION_DATA_AVAILABLE: " + response);
                        processIncomingData(response);
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        logger.debug("ACTION_DATA_WRITE_FINISHED");
                        active = false;
                    }
                }
            };
        }

        final IntentFilter intentFilter = GattProtocols.createGattIntentFilter();
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Each broadcast is one step: the stack turns the received bytes into bytes to send, which are
     * written to the first supported service. Here one or more services is enough, while V1 needs
     * exactly one.
     */
    private void processIncomingData(String hex) {
        try {
            if (stack == null) {
                throw new ProtocolException("StackCoordinator error: NO stack initialized");
            }
            if (!HexUtils.isHex(hex)) {
                throw new ProtocolException("StackCoordinator error: Received non-hex data!");
            }
            byte[] response = stack.process(HexUtils.hexToBytes(hex));
            // send
            final Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
            if (gattServices.isPresent() && gattServices.get().size() >= 1) {
                final BluetoothGattCharacteristic characteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                characteristic.setValue(response);
                if (!bleService.writeCharacteristic(characteristic)) {
                    throw new ProtocolException("StackCoordinator error: Couldn't write BLE characteristic");
                }
            } else {
                throw new Exception("Gatt service not found");
            }
        } catch (ProtocolException pe) {
            // Each failure stores its own error code before resetSession, so onComplete reports it
            // when the key holds no result status. The missing-service case throws a plain
            // Exception and so ends as INVALID_DATA_RECEIVED_ERROR.
            logger.error("Unrecoverable stack error: " + pe.getLocalizedMessage());
            this.setDefaultErrorCode(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            resetSession();
        } catch (StackException e) {
            logger.error("Unknown stack version identified");
            this.setDefaultErrorCode(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
            resetSession();
        } catch (ConfigurationException e) {
            logger.error("Invalid key: " + e.getLocalizedMessage());
            this.setDefaultErrorCode(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
            resetSession();
        } catch (Exception ex) {
            logger.error("Unknown BLE error");
            this.setDefaultErrorCode(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            resetSession();
        }
    }

    /**
     * The stack is dropped first so later data is rejected. After onComplete the running flag is
     * cleared, which makes a following disconnect() skip a second reset.
     */
    private void resetSession() {
        stack = null;
        unregisterReceiver();
        onComplete();
        connectionState.setConnected(false);
        connectionState.setRunning(false);
    }

    @Override
    public void disconnect() {
        super.disconnect();

        //V2 protocol exchange specific
        if (connectionState.isRunning()) {
            resetSession();
        }
    }

    @Override
    public void onComplete() {
        // Needs mobileKey set and holding a RESULT tag, because both are used without checks. A
        // status of 0x01 or 0x05 becomes an error, any other status a response, and no status the
        // stored errorCode; a non-hex broadcast, for example, ends as INVALID_DATA_RECEIVED_ERROR.
        final TagId statusTagId = new TagId(TagId.RESULT_TAG);
        final KeyTag statusTag = mobileKey.getKeyTag(statusTagId);
        ControlResponse response = new ControlResponse(statusTag.getValue());
        if (response.getStatus() != null) {
            switch (response.getStatus()) {
                case 0x01:
                    callback.onError(new JustinException(JustinErrorCodes.AUTHENTICATION_FAILED_ERROR), false);
                    break;
                case 0x05:
                    callback.onError(new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR), false);
                    break;
                default:
                    callback.onResponse(response);
                    break;
            }

        } else {
            callback.onError(new JustinException(errorCode), this.isActive());
        }
    }

    @Override
    public String[] getServices() {
        return new String[]{"0200"};
    }

    @Override
    public void onKeyReceived(MobileKey key) {
        this.mobileKey = key;
        active = true;
        // Reset so that a code stored by the previous session is not reported for this one.
        errorCode = JustinErrorCodes.CONNECTION_GENERAL_ERROR;

        // Created before the receiver is registered, so the first data broadcast finds a stack.
        stack = new JustinStack0100(this, this);
        unregisterReceiver();
        registerGattReceiver();
        enableNotifications();
    }

    private void enableNotifications() {
        // Uses notifications, where V1 enables indications. If enabling fails or no service is
        // found, it returns and reports nothing.
        final Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
        if (gattServices.isPresent() && gattServices.get().size() >= 1) {
            final BluetoothGattCharacteristic characteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            if (!bleService.enableCharacteristicNotification(characteristic, true)) return;
        } else {
            return;
        }
    }

    @Override
    public void setDefaultErrorCode(int errorCode){
        this.errorCode = errorCode;
    }

    @Override
    public MobileKey getKey() {
        return this.mobileKey;
    }

    @Override
    public Pair<MobileKey, Boolean> selectKey(String kid) {
        // Any request to select a key by kid throws, so only getKey supplies a key.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }
}
