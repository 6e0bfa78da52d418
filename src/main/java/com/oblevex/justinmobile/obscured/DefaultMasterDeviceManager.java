/*
 * Drives one connection to a lock and the first step of its key exchange. connect() asks the BLE
 * service to connect, and GATT broadcasts from the registered receiver feed a state machine. The
 * machine moves from IDLE to CONNECTED_WITH_SERVICES, then READ_PROTOCOL_INFO, then
 * HANDLE_PROTOCOL_VERSION, where a protocol handler chosen by version takes over. The state
 * machine and its ExchangeContextV2 are static and shared by all instances: the machine is built
 * once, and each constructor replaces the context. Every outcome goes through internalCallback,
 * which lets only the first through while processStatus is running.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DefaultMasterDeviceManager extends AbstractMasterDeviceManager {

    private Logger flowLogger = LoggerFactory.getLogger(DefaultMasterDeviceManager.class);

    /**
     * Static and built only once by initStateMachine. Every instance drives the same machine.
     */
    private static StateMachine<ExchangeContextV2> stateMachine;
    /**
     * Static, and replaced by each new instance's constructor. The receiver, the handlers and
     * finishWithError all read it through this field, never through a parameter.
     */
    private static ExchangeContextV2 processContext;

    /**
     * If ACTION_GATT_CONNECTED has not arrived within this time, the attempt fails and asks the
     * caller to retry.
     */
    private final int connectTimeoutMs = 3000;

    protected BluetoothDevice targetDevice;

    protected MobileKey mobileKey;
    protected KeyExchangeCallback resultCallback;
    protected Handler timeoutHandler;

    /**
     * Kept across connect calls on the same instance. It is reused when it already serves the
     * lock's protocol version.
     */
    private AbstractKeyHandler protocolHandler;

    public DefaultMasterDeviceManager(Context context, JustinBleService bleService) {
        super(context, bleService);

        processContext = new ExchangeContextV2();
    }

    @Override
    public void connect(BluetoothDevice targetDevice, MobileKey mobileKey, int retries, KeyExchangeCallback resultCallback) {

        // A new attempt starts as running and not connected. internalCallback relies on running to
        // deliver exactly once.
        processStatus.setRunning(true);
        processStatus.setConnected(false);

        this.targetDevice = targetDevice;
        this.mobileKey = mobileKey;
        this.resultCallback = resultCallback;

        if (bleService == null) {
            // Fails with no GATT teardown and no retry flag, since there is no service to
            // disconnect.
            finishWithError(new JustinException(JustinErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR), false, false);
            return;
        }

        flowLogger.info("Starting flow version ");
        initStateMachine();
        configureStateHandlers();

        // The shared context is reset and forced to IDLE before start, so a previous attempt's
        // state does not leak in.
        processContext.reset();
        processContext.setState(ExchangeStates.State.IDLE);
        stateMachine.start(true, processContext);


        // The timeout checks only the connected flag. Once ACTION_GATT_CONNECTED clears this
        // handler, the protocol steps have no timer of their own here.
        timeoutHandler = new Handler(context.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flowLogger.info("FIRED timeout de " + connectTimeoutMs);
                if (!processStatus.isConnected()) {
                    flowLogger.info("Not connected yet after " + connectTimeoutMs + " ms");
                    // Disconnect is requested and the retry flag is true, so the caller may try
                    // this lock again.
                    finishWithError(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), true, true);
                }
            }
        }, connectTimeoutMs);

        // Unregistering first keeps at most one registration of the reused receiver. The result is
        // ignored because no prior registration is a normal case.
        unregisterGattReceiver();
        registerGattReceiver();

        if (targetDevice != null && targetDevice.getAddress() != null) {
            if (!bleService.connect(targetDevice.getAddress())) {
                // Both a missing address and a refused connect raise the disconnect event. If the
                // machine does not accept it from the current state, the attempt is failed
                // directly with CONNECTION_GENERAL_ERROR.
                if (!processContext.trigger(ExchangeStates.Event.disconnect)) {
                    failWithError(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR));
                }
            }
        } else {
            if (!processContext.trigger(ExchangeStates.Event.disconnect)) {
                failWithError(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR));
            }
        }
    }

    @Override
    public void cancel() {
        // The base call clears running first, so internalCallback and the receiver ignore
        // everything that follows.
        super.cancel();

        // Dropped so that nothing can be reported to the caller or written into the key after a
        // cancel.
        resultCallback = null;
        mobileKey = null;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // Closes the GATT link before the state reset and the protocol handler shutdown. Any
        // broadcast this causes is then seen as not running.
        disconnectGatt();
        if (processContext != null) {
            processContext.setState(ExchangeStates.State.IDLE);
        }
        if (protocolHandler != null) {
            protocolHandler.disconnect();
        }

        flowLogger.info("MasterDeviceManager processes cancelled");
    }

    // region Private methods

    private final KeyExchangeCallback internalCallback = new KeyExchangeCallback() {
        @Override
        public void onSuccess(ControlResponse response) {
            // The running check both filters late events and makes delivery one-shot. The flag is
            // cleared before anything is forwarded.
            if (processStatus.isRunning()) {
                processStatus.setRunning(false);

                timeoutHandler.removeCallbacksAndMessages(null);

                if (resultCallback != null) {
                    // On success the key is updated with the combined tag values from the response
                    // before the caller is told.
                    KeyUpdater.update(mobileKey, response.combineTagValues());
                    resultCallback.onSuccess(response);
                }
            }
        }

        @Override
        public void onFailure(JustinException exception, boolean shouldRetryConnection) {
            if (processStatus.isRunning()) {
                processStatus.setRunning(false);

                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                }

                // When the failure comes through finishWithError, mobileKey is already null, so
                // this update is skipped on that path.
                if (mobileKey != null) {
                    KeyUpdater.update(mobileKey, null);
                }

                if (resultCallback != null) {
                    // The retry flag is passed through untouched. BleLockOpener uses it to decide
                    // whether to reconnect.
                    resultCallback.onFailure(exception, shouldRetryConnection);
                }
            }
        }
    };

    private void registerGattReceiver() {
        if (gattReceiver == null) {
            // Created once per instance and reused on every connect. Only the registration is
            // renewed.
            gattReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    flowLogger.info("GATT Action Received: " + intent.getAction());

                    // Any broadcast after the attempt ended unregisters the receiver and resets
                    // the state without disconnecting. internalCallback then drops the failure
                    // because running is already false.
                    if (!processStatus.isRunning()) {
                        flowLogger.info("mSaltoProcessStatus not running");
                        failAndMaybeDisconnect(new JustinException(JustinErrorCodes.OPERATION_CANCELLED_ERROR), false);
                    } else {
                        switch (intent.getAction()) {
                            case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED": {
                                // Connection reached in time, so the 3 s connect timeout is
                                // cancelled.
                                timeoutHandler.removeCallbacksAndMessages(null);

                                processStatus.setConnected(true);
                                break;
                            }
                            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED": {
                                processStatus.setConnected(false);
                                // A disconnect while already in IDLE is ignored. Mid-exchange, it
                                // records DISCONNECTED_GATT_SERVER_ERROR, and the disconnect
                                // handler then decides whether to ask for a reconnect.
                                if (processContext.getState() != ExchangeStates.State.IDLE) {
                                    flowLogger.info("ACTION_GATT_DISCONNECTED received");
                                    processContext.error = new JustinException(JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR);
                                    processContext.trigger(ExchangeStates.Event.disconnect);
                                }
                                break;
                            }
                            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED": {
                                // Services are acted on only after ACTION_GATT_CONNECTED has set
                                // connected. Otherwise the broadcast is only logged.
                                if (processStatus.isRunning() && processStatus.isConnected()) {
                                    flowLogger.info("Triggering connectedWithServices when: " + processContext.getState().name());
                                    processContext.trigger(ExchangeStates.Event.connectedWithServices);
                                } else {
                                    flowLogger.debug("Triggered connectedWithServices when running: " +
                                            processStatus.isRunning() + " and connected: " + processStatus.isConnected());
                                }
                                break;
                            }
                            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE": {
                                final String value = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");

                                flowLogger.info("Received data: " + value);

                                // Data counts only while waiting for the protocol info. In any
                                // other state it is ignored here.
                                if (processContext.getState() == ExchangeStates.State.READ_PROTOCOL_INFO) {
                                    // Expected shape: a two-character type and four hex
                                    // characters. For example, "010200" splits into type "01" and
                                    // data "0200", which becomes two bytes, and
                                    // processContext.protocolVersion is set from their hex string.
                                    if (value.length() != 6) {
                                        processContext.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                                        processContext.trigger(ExchangeStates.Event.disconnect);
                                    } else {
                                        String type = value.substring(0, 2);
                                        String dataStr = value.substring(2);

                                        // Only type "01" is accepted. Any other type or length
                                        // fails with INVALID_PROTOCOL_VERSION_ERROR through the
                                        // disconnect event.
                                        if (type.compareTo("01") == 0) {
                                            byte[] data = HexUtils.toBytes(dataStr);

                                            ProtocolInfoCache.store(data);
                                            processContext.protocolVersion = ByteUtils.toHexString(data);
                                            processContext.trigger(ExchangeStates.Event.receivedProtocolInfo);
                                        } else {
                                            processContext.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                                            processContext.trigger(ExchangeStates.Event.disconnect);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            };
        }

        // The filter also lists descriptor-written and write-finished actions. While running, this
        // switch has no case for them and ignores them.
        context.registerReceiver(gattReceiver, GattProtocols.createGattIntentFilter());
    }

    // endregion

    // region StateMachine

    protected void initStateMachine() {

        // Built only once per process because the field is static. Later instances reuse the same
        // transition table.
        if(stateMachine != null) {
            return;
        }

        // Transitions run in a single chain: connectedWithServices, then readProtocolInfo, then
        // receivedProtocolInfo. From each of the three non-idle states, disconnect returns to
        // IDLE. IDLE itself defines no disconnect transition.
        ConditionState<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event> conditionState =
                StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>startWith(ExchangeStates.State.IDLE)
                // START => connect to a device
                    .withTransitions(
                        StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.connectedWithServices)
                                .to(ExchangeStates.State.CONNECTED_WITH_SERVICES)
                                .then(StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.readProtocolInfo)
                                        .to(ExchangeStates.State.READ_PROTOCOL_INFO)
                                        .then(StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.receivedProtocolInfo)
                                                .to(ExchangeStates.State.HANDLE_PROTOCOL_VERSION)
                                                .then(StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.disconnect)
                                                        .to(ExchangeStates.State.IDLE)
                                                ),
                                                // FAILURE (from READ_PROTOCOL_INFO state)
                                                StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.disconnect)
                                                        .to(ExchangeStates.State.IDLE)
                                        ),
                                        // FAILURE (from CONNECTED_WITH_SERVICES state)
                                        StateMachineBuilder.<ExchangeContextV2, ExchangeStates.State, ExchangeStates.Event>on(ExchangeStates.Event.disconnect)
                                                .to(ExchangeStates.State.IDLE)
                                )
                    );
        stateMachine = conditionState.build(new TransitionHandler());
    }

    protected void configureStateHandlers() {
        // Registered on every connect. The closures use this instance's bleService, mobileKey and
        // protocolHandler, together with the shared processContext.
        stateMachine.onEntry(ExchangeStates.State.IDLE, new StateHandler<ExchangeContextV2>() {
                    @Override
                    public void handle(ExchangeContextV2 context) throws Exception {
                        // Ready to start
                    }
                })
                .onEvent(ExchangeStates.Event.disconnect, new StateHandler<BaseState>() {
                    @Override
                    public void handle(BaseState baseState) throws Exception {
                        // With a recorded error, the GATT link is always dropped. A reconnect is
                        // offered only for NO_SERVICES_FOUND_ERROR, or for a GATT disconnect while
                        // the protocol handler is active. A disconnect event with no recorded
                        // error fails with CONNECTION_GENERAL_ERROR and no reconnect.
                        if (processContext.error != null) {
                            // Check error code to determine if we should connect again or not
                            int errorCode = processContext.error.getErrorCode();
                            boolean shouldReconnect = (errorCode == JustinErrorCodes.NO_SERVICES_FOUND_ERROR) ||
                                    (errorCode == JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR && protocolHandler != null && protocolHandler.isActive());
                            finishWithError(processContext.error, true, shouldReconnect);
                        } else {
                            failAndMaybeDisconnect(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), true);
                        }
                    }
                })
                .onState(ExchangeStates.State.CONNECTING, new StateHandler<ExchangeContextV2>() {
                    @Override
                    public void handle(ExchangeContextV2 context) throws Exception {
                    }
                })
                .onEntry(ExchangeStates.State.CONNECTED_WITH_SERVICES, new StateHandler<ExchangeContextV2>() {
                    @Override
                    public void handle(ExchangeContextV2 context) throws Exception {

                        // Moves straight on to READ_PROTOCOL_INFO, whose entry handler starts the
                        // read.
                        context.sendEvent(ExchangeStates.Event.readProtocolInfo);

                        flowLogger.info("CONNECTED AND GOT SERVICES");
                    }
                })
                .onEntry(ExchangeStates.State.READ_PROTOCOL_INFO, new StateHandler<ExchangeContextV2>() {
                    @Override
                    public void handle(ExchangeContextV2 context) throws Exception {
                        Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());

                        // The lock must expose exactly one GATT service. None, a null list or more
                        // than one fails with NO_SERVICES_FOUND_ERROR, which allows a reconnect.
                        if (!gattServices.isPresent() || gattServices.get().size() != 1) {
                            context.error = new JustinException(JustinErrorCodes.NO_SERVICES_FOUND_ERROR);
                            context.trigger(ExchangeStates.Event.disconnect);
                        } else {
                            // Found only one service
                            final BluetoothGattService versionInfoService = gattServices.get().get(0);

                            BluetoothGattCharacteristic versionInfoCharacteristic =
                                    versionInfoService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

                            // The read result arrives later as ACTION_DATA_AVAILABLE. If the read
                            // cannot be started, the disconnect event carries no new error.
                            if(!bleService.readCharacteristic(versionInfoCharacteristic)) {
                                context.trigger(ExchangeStates.Event.disconnect);
                            } else {
                                flowLogger.info("VERSION INFO SUCCESSFULLY READ");
                            }
                        }
                    }
                })
                .onEntry(ExchangeStates.State.HANDLE_PROTOCOL_VERSION, new StateHandler<ExchangeContextV2>() {
                    @Override
                    public void handle(ExchangeContextV2 context) throws Exception {

                        // An empty version or one that isSupportedVersion rejects fails with
                        // INVALID_PROTOCOL_VERSION_ERROR.
                        boolean unknownVersion = TextUtils.isEmpty(processContext.protocolVersion) ||
                                !GattProtocols.isSupportedVersion(processContext.protocolVersion);

                        // From here on this receiver hears nothing. The connect timeout is already
                        // gone, so the attempt ends only through the protocol handler's callback
                        // or a cancel.
                        unregisterGattReceiver();

                        if (unknownVersion) {
                            context.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                            flowLogger.debug(context.error.getMessage());
                            context.trigger(ExchangeStates.Event.disconnect);
                        } else {

                            // An existing handler is reused only when its getServices list
                            // contains the new version. Otherwise a new one is built, bound to
                            // internalCallback and the shared processStatus.
                            if (protocolHandler == null ||
                                    !Arrays.asList(protocolHandler.getServices()).contains(processContext.protocolVersion)) {
                                protocolHandler = GattProtocols.createProtocolHandler(processContext.protocolVersion,
                                        DefaultMasterDeviceManager.this.context, bleService, internalCallback, processStatus);
                            }

                            if (protocolHandler == null) {
                                // SHOULD NOT HAPPEN, Default flow returns a protocol
                                context.trigger(ExchangeStates.Event.disconnect);
                            }

                            // Hands the key to the protocol handler. From here the handler reports
                            // success or failure through internalCallback.
                            protocolHandler.onKeyReceived(mobileKey);
                        }
                    }
                });
    }

    protected void disconnectGatt() {
        flowLogger.info("tryDisconnectGattIfConnected");
        // Disconnects and then closes the service's GATT connection. Any exception is swallowed so
        // that teardown always goes on.
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
            }
        } catch (Exception ex) {
            // Do nothing!
        }
    }

    private void failWithError(JustinException error) {
        failAndMaybeDisconnect(error, true);
    }

    private void failAndMaybeDisconnect(JustinException error, boolean shouldDisconnect) {
        finishWithError(error, shouldDisconnect, false);
    }

    /**
     * Common end of every failure. It forgets the key, stops listening, returns the machine to
     * IDLE and optionally drops the link. It then reports through internalCallback, which does
     * nothing when the attempt is no longer running.
     */
    private void finishWithError(JustinException error, boolean shouldDisconnect, boolean shouldReconnect) {
        mobileKey = null;

        unregisterGattReceiver();
        if (processContext != null) {
            processContext.setState(ExchangeStates.State.IDLE);
        }

        if (shouldDisconnect) {
            disconnectGatt();
        }

        internalCallback.onFailure(error, shouldReconnect);
    }

    // endregion
}
