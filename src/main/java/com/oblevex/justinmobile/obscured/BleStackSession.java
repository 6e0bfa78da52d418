/*
 * Runs one mobile-key exchange over Bluetooth Low Energy, relaying between GATT broadcasts and a
 * Stack0100Layer. initialize stores the key, builds the layer with this object as both its frame
 * output and coordinator, then listens for broadcasts and enables notifications. Each hex frame
 * that arrives is passed through the layer's encode and written back to a characteristic of the
 * first GATT service. A stack error, a disconnect, or a release while running ends in resetStack,
 * which reports the outcome through processKeyResponse to the SessionCallback.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Pair;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.List;
import java.util.UUID;

public class BleStackSession extends BaseBleSession implements FrameOutput, Coordinator {
    private final Logger logger = LoggerFactory.getLogger(BleStackSession.class);
    private final SessionCallback callback;
    private Stack0100Layer stack;
    /**
     * Reported by processKeyResponse when the key response has no result code; handleStackData
     * overwrites it before each error reset, otherwise it stays the general connection error.
     */
    private int errorCode = JustinErrorCodes.CONNECTION_GENERAL_ERROR;

    public BleStackSession(Context appCtx, JustinBleService bleService, SessionCallback callback, ConnectionState state) {
        super(appCtx, bleService, state);
        this.callback = callback;
    }

    private void registerGattReceiver() {
        // The receiver is built once and reused, but each call registers it with the context
        // again.
        if (gattReceiver == null) {
            gattReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Once the session has stopped running, a broadcast of any action is answered
                    // with a cancellation error instead of being handled.
                    if (!state.isRunning()) {
                        callback.onError(new JustinException(JustinErrorCodes.OPERATION_CANCELLED_ERROR), false);
                        return;
                    }

                    final String action = intent.getAction();
                    if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        logger.debug("ACTION_GATT_CONNECTED received");
                        state.setConnected(true);
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        logger.debug("ACTION_GATT_DISCONNECTED received");
                        // A disconnect ends the session the same way a stack error does, including
                        // the callback from processKeyResponse.
                        resetStack();
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                        // Do nothing
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        final String hexFrame = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                        logger.debug("ACTION_DATA_AVAILABLE: " + hexFrame);
                        handleStackData(hexFrame);
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        logger.debug("ACTION_DATA_WRITE_FINISHED");
                        writing = false;
                    }
                }
            };
        }
        final IntentFilter gattFilter = IntentFilters.create();
        // From Tiramisu on, the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appCtx.registerReceiver(gattReceiver, gattFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appCtx.registerReceiver(gattReceiver, gattFilter);
        }
    }

    /**
     * Every failure sets an error code before calling resetStack, so a key response without a
     * result code is reported with the code chosen here. For example, a non-hex frame throws
     * StackException, which sets INVALID_DATA_RECEIVED_ERROR and then resets.
     */
    private void handleStackData(String hexData) {
        try {
            if (stack == null) {
                throw new StackException("StackCoordinator error: NO stack initialized");
            }

            if (!HexParser.isHexString(hexData)) {
                throw new StackException("StackCoordinator error: Received non-hex data!");
            }
            // The incoming frame goes through the layer's encode, and that output is what gets
            // written back, so the layer decides the reply bytes.
            byte[] pkt = stack.encode(HexParser.hexToBytes(hexData));

            final Optional<List<BluetoothGattService>> gattServicesOpt = Optional.fromNullable(bleService.getSupportedGattServices());
            if (!gattServicesOpt.isPresent() || gattServicesOpt.get().size() < 1) {
                // Thrown as a plain Exception, so it reaches the last catch: it logs the generic
                // message but sets the same INVALID_DATA_RECEIVED_ERROR as a stack error.
                throw new Exception("Gatt service not found");
            }

            // Only the first service in the list is used, and the reply goes to this
            // characteristic rather than to the one enableNotifications subscribes to.
            final BluetoothGattCharacteristic characteristic = gattServicesOpt.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
            characteristic.setValue(pkt);

            if (!(bleService.writeCharacteristic(characteristic))) {
                throw new StackException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic");
            }
        } catch (StackException se) {
            logger.warn("Unrecoverable stack error: " + se.getLocalizedMessage());
            setErrorCode(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            resetStack();
        } catch (UnknownStackException use) {
            logger.warn("Unknown stack version identified");
            setErrorCode(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
            resetStack();
        } catch (ConfigurationException ie) {
            logger.warn("Invalid key: " + ie.getLocalizedMessage());
            setErrorCode(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
            resetStack();
        } catch (Exception e) {
            logger.warn("Unknown Bluetooth Low Energy error");
            setErrorCode(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR);
            resetStack();
        }
    }

    private void resetStack() {
        // With the layer dropped, any frame that still reaches handleStackData fails with a
        // StackException.
        stack = null;
        clearSession();
        // Runs before the state flags are cleared, so the callback fires while the state still
        // reads as connected and running.
        processKeyResponse();

        state.setConnected(false);
        state.setRunning(false);
    }

    /**
     * Returns quietly when no service is found or enabling fails, so a failure here is never
     * reported to the callback.
     */
    private void enableNotifications() {
        final Optional<List<BluetoothGattService>> gattServicesOpt = Optional.fromNullable(bleService.getSupportedGattServices());
        if (!gattServicesOpt.isPresent() || gattServicesOpt.get().size() < 1) {
            return;
        }
        final BluetoothGattCharacteristic rxChar = gattServicesOpt.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
        if (!bleService.enableCharacteristicNotification(rxChar, true)) {
            return;
        }
    }

    @Override
    public void release() {
        super.release();
        // Only a running session is reset, so one already ended by an error or disconnect does not
        // call back a second time.
        if (state.isRunning()) {
            resetStack();
        }
    }

    @Override
    public void processKeyResponse() {
        // The outcome comes from the key's TAG_11 entry, not from the exchanged frames; a null
        // result code is reported with the stored errorCode.
        byte[] keyResp = mobileKey.getKeyTag(new TagIdentifier(TagIdentifier.TAG_11)).getBytes();
        final StackResponse sr = new StackResponse(keyResp);

        if (sr.getResultCode() == null) {
            callback.onError(new JustinException(errorCode), this.getErrorDetails());
        } else {
            final OpResult.Group group = OpResult.getGroup(sr.getResultCode().byteValue());
            if (group == OpResult.Group.ACCEPTED
                    || group == OpResult.Group.REJECTED) {
                callback.onResponse(sr);
            } else {
                // Reached only for codes outside the accepted and rejected groups: 1 gives
                // AUTHENTICATION_FAILED_ERROR, 5 gives INCORRECT_MOBILE_KEY_DATA_ERROR, and any
                // other gives CONNECTION_GENERAL_ERROR.
                switch (sr.getResultCode().byteValue()) {
                case 1:
                    callback.onError(new JustinException(JustinErrorCodes.AUTHENTICATION_FAILED_ERROR), false);
                    break;
                case 5:
                    callback.onError(new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR), false);
                    break;
                default:
                    callback.onError(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), false);
                }
            }
        }
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[]{"0200"};
    }

    @Override
    public void initialize(MobileKey key) {
        // The key is stored first because processKeyResponse reads it on any later reset. The
        // receiver is registered before notifications are enabled so that the frames which follow
        // are already observed.
        this.mobileKey = key;
        writing = true;
        stack = new Stack0100Layer(this, this);

        clearSession();
        registerGattReceiver();
        enableNotifications();
    }

    @Override
    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    @Override
    public MobileKey getMobileKey() {
        return mobileKey;
    }

    @Override
    public Pair<MobileKey, Boolean> createKeyForInstallation(String iId) {
        // Always throws, whatever installation id is given.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }
}
