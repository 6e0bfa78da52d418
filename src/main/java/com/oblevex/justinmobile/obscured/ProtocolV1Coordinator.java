/*
 * Runs the first-generation mobile-key exchange over BLE. onKeyReceived starts a state machine at
 * IDLE and fires enableIndication. Per-state handlers then enable indications, write the key's
 * IDD_AND_AT tag, and write the lock's nonce encrypted with the SIGNED_RANDOM tag. A
 * BroadcastReceiver turns GATT broadcasts into events: the descriptor-written notice, the nonce
 * reply and the status reply each advance the machine, storing data in the context on the way.
 * PROCESS_OK reports the status through the callback and cleans up. The machine and context are
 * static and shared by all instances, so handlers are rebound to the current coordinator before
 * each exchange.
 */
package com.oblevex.justinmobile.obscured;

import static com.oblevex.justinmobile.obscured.StateMachineBuilder.on;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.obscured.ExchangeStates.Event;
import com.oblevex.justinmobile.obscured.ExchangeStates.State;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("nls")
public class ProtocolV1Coordinator extends AbstractKeyHandler {

    /**
     * Receives the result or error. The receiver calls it on cancellation or disconnect, and the
     * PROCESS_OK handler calls it with the final status.
     */
    private KeyExchangeCallback callback;

    private Logger logger = LoggerFactory.getLogger(ProtocolV1Coordinator.class);

    /**
     * Static, so only the first coordinator builds it (buildStateMachine returns early), and later
     * instances reuse it; each exchange binds its handlers to the coordinator that runs it.
     */
    private static StateMachine<ExchangeContextV1> stateMachine;

    /**
     * The object that contains the exchange context.
     * The same object is also passed to the state machine, it is necessary to get the current state.
     */
    private static ExchangeContextV1 exchangeContext;

    /**
     * buildStateMachine must run before registerStateHandlers, which adds handlers to the static
     * machine. The static context is then replaced, so every instance from here on reads and fires
     * on this new object.
     */
    public ProtocolV1Coordinator(Context context, JustinBleService bleService, KeyExchangeCallback callback, ConnectionState connectionState) {
        super(context, bleService, connectionState);
        this.callback = callback;
        buildStateMachine();
        registerStateHandlers();
        exchangeContext = new ExchangeContextV1();
    }

    /**
     * The receiver is created once per instance but registered on every call, which is why
     * onKeyReceived unregisters before calling this.
     */
    private void registerGattReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Once the connection state stops running, each broadcast, disconnects
                    // included, only reports cancellation.
                    if (!connectionState.isRunning()) {
                        callback.onError(new JustinException(JustinErrorCodes.OPERATION_CANCELLED_ERROR), false);
                        return;
                    }

                    final String action = intent.getAction();
                    if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        connectionState.setConnected(true);
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        connectionState.setConnected(false);
                        // Only a non-IDLE exchange reports the disconnect. IDLE is set before the
                        // callback, so a repeated disconnect broadcast is ignored; in IDLE only
                        // the connected flag changes.
                        if (exchangeContext.getState() != State.IDLE){
                            logger.debug("ACTION_GATT_DISCONNECTED received");
                            exchangeContext.setState(State.IDLE);
                            unregisterReceiver();
                            callback.onError(new JustinException(JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR), isActive());
                        }
                    } else if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                        // The indication descriptor write has finished, so the machine moves from
                        // ENABLE_INDICATION to WRITE_IDD_AND_AT, whose handler writes the key tag.
                        exchangeContext.fire(ExchangeStates.Event.writeIddAndAt);
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        final String response = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                        logger.debug("ACTION_DATA_AVAILABLE: " + response);
                        // Both the nonce reply and the status reply arrive on this broadcast, so
                        // the current state decides how to read it.
                        if (exchangeContext.getState() == State.WRITE_IDD_AND_AT) {
                            // A nonce reply is exactly 34 hex characters: the prefix "03" and 32
                            // characters, which is 16 bytes. Those 32 characters are kept as the
                            // nonce for the signed-random step.
                            if (response.length() == 34 && response.substring(0, 2).compareTo("03") == 0){
                                exchangeContext.nonce = response.substring(2);
                                exchangeContext.fire(ExchangeStates.Event.writeIddAndAtAck);
                            } else  {
                                exchangeContext.fire(ExchangeStates.Event.unexpectedResponse);
                            }
                        } else if (exchangeContext.getState() == State.WRITE_SIGNED_RANDOM) {
                            // The nonce is taken and cleared before parsing; the local copy is
                            // still needed to build the nonce audit record below.
                            final String random = exchangeContext.nonce;
                            exchangeContext.nonce = null;
                            // A status reply is "05", then a status byte as two hex characters,
                            // then encoded audit records; "0501..." gives status 0x01. Replies
                            // with another prefix or a non-hex status fire no event, leaving the
                            // machine in WRITE_SIGNED_RANDOM.
                            if (response.length() >= 4 && response.substring(0, 2).compareTo("05") == 0){
                                final Byte status = (HexUtils.isHex(response.substring(2, 4))) ? HexUtils.parseByte(response.substring(2, 4)) : null;
                                if (status != null) {
                                    byte[] audits = null;
                                    List<AuditRecord> remoteAudits = new ArrayList<>();
                                    // check raw audits
                                    try {
                                        for (AuditRecord record : new AuditEncoder().decode(HexUtils.hexToBytes(response.substring(4)))) {
                                            // Only tag-1 records of length 16 are kept, each
                                            // followed by a new tag-2 record made of the first 26
                                            // nonce characters, which is 13 bytes. The list grows
                                            // across matches and audits is re-encoded each time,
                                            // so it ends up holding every kept pair.
                                            if (record.getTag() == 1L) {
                                                // valid, process and append
                                                if (random.length() >= 26 && record.getLength() == 16) {
                                                    // create new audit
                                                    AuditRecord nonceRecord = new AuditRecord(2L, HexUtils.hexToBytes(random.substring(0, 26)));
                                                    remoteAudits.add(record);
                                                    remoteAudits.add(nonceRecord);
                                                    audits = new AuditEncoder().encode(remoteAudits);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // A parse failure is only logged; audits keeps whatever
                                        // value it held before the exception, which is null if
                                        // decoding itself failed.
                                        logger.error("Error parsing audits: " + ex.getLocalizedMessage());
                                    }
                                    // create control response
                                    exchangeContext.response = new ControlResponse((audits == null) ? new byte[]{status} : ByteUtils.prepend(status, audits));
                                    // The response holds the status byte, then the re-encoded
                                    // audits if any were kept, so status 0x00 with none kept gives
                                    // {0x00}. The PROCESS_OK handler reports it.
                                    exchangeContext.fire(ExchangeStates.Event.writeRandomSignedAck);
                                }
                            }
                        }
                    } else if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        // A finished write clears active, and that value is what the disconnect
                        // error above passes on.
                        active = false;
                        logger.debug("ACTION_DATA_WRITE_FINISHED");
                    }
                }
            };
        }

        final IntentFilter intentFilter = GattProtocols.createGattIntentFilter();
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void disconnect() {
        // Forcing IDLE afterwards means a later disconnect broadcast finds IDLE and reports no
        // error.
        super.disconnect();

        //V1 protocol exchange specific
        exchangeContext.setState(State.IDLE);
    }

    @Override
    public String[] getServices() {
        // Service code for this protocol; the V2 coordinator returns "0200".
        return new String[]{"0100"};
    }

    @Override
    public void onKeyReceived(MobileKey key) {
        // Order matters: bind the shared machine's handlers to this coordinator, re-register the
        // receiver, clear the context, start the machine from IDLE, then fire enableIndication so
        // the ENABLE_INDICATION handler runs.
        this.mobileKey = key;
        // Cleared again when the receiver sees ACTION_DATA_WRITE_FINISHED.
        active = true;

        // Rebinding matters because the handlers use this instance's key, callback and bleService,
        // while the machine they sit on is shared.
        registerStateHandlers();
        unregisterReceiver();
        registerGattReceiver();

        // Clearing nonce, error and response keeps data from a previous exchange out of this one.
        exchangeContext.reset();
        exchangeContext.setState(State.IDLE);
        stateMachine.run(true, exchangeContext);
        exchangeContext.fire(ExchangeStates.Event.enableIndication);
    }

    /**
     * Builds the shared state machine once.
     */
    protected void buildStateMachine() {
        // Later instances skip building and reuse this machine, including the TransitionHandler
        // created here. Each to(...).then(...) lists the transitions that leave that target state.
        // The main path is therefore IDLE, ENABLE_INDICATION, WRITE_IDD_AND_AT,
        // WRITE_SIGNED_RANDOM, PROCESS_OK.
        if (stateMachine != null) return;

        // every step can go back to IDLE on disconnect
        stateMachine = StateMachineBuilder.<ExchangeContextV1>start(State.IDLE)
                .then(new Transition[]{
                        on(Event.enableIndication).to(State.ENABLE_INDICATION).then(
                                on(Event.writeIddAndAt).to(State.WRITE_IDD_AND_AT).then(
                                        on(Event.writeIddAndAtAck).to(State.WRITE_SIGNED_RANDOM).then(
                                                on(Event.writeRandomSignedAck).to(State.PROCESS_OK).then(
                                                        on(Event.disconnect).to(State.IDLE)),
                                                on(Event.unexpectedResponse).to(State.IDLE),
                                                on(Event.disconnect).to(State.IDLE)),
                                        on(Event.disconnect).to(State.IDLE)),
                                on(Event.disconnect).to(State.IDLE))
                })
                .build(new TransitionHandler());
    }

    public void registerStateHandlers() {
        // Needs exactly one supported GATT service. It enables indications on that service's
        // characteristic ending 0002, and fires disconnect if the list is missing, has another
        // size, or enabling fails. Success fires nothing here; the descriptor-written broadcast
        // advances the machine.
        stateMachine.addHandler(State.ENABLE_INDICATION, new StateHandler<ExchangeContextV1>() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {
                logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", context.nonce));
                final Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                if (gattServices.isPresent() && gattServices.get().size() == 1) {
                    final BluetoothGattCharacteristic characteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                    if (!bleService.enableCharacteristicIndication(characteristic, true)) {
                        context.fire(Event.disconnect);
                        return;
                    }
                    logger.debug("NOTIFICATION SUCCESSFULLY ENABLED");
                } else {
                    context.fire(Event.disconnect);
                }
            }
        }).addHandler(State.WRITE_IDD_AND_AT, new StateHandler<ExchangeContextV1>() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {
                // The same one-service rule applies, and a missing IDD_AND_AT tag also fires
                // disconnect before anything is written.
                final Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                final TagId tagId = new TagId(TagId.IDD_AND_AT_TAG);
                final KeyTag keyData = mobileKey.getKeyTag(tagId);
                if (!gattServices.isPresent() || gattServices.get().size() != 1 || keyData == null) {
                    context.fire(Event.disconnect);
                    return;
                }
                final BluetoothGattCharacteristic characteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

                // The payload is 0x02 followed by the tag bytes, so tag {0xAA, 0xBB} is written as
                // {0x02, 0xAA, 0xBB}. The lock's 34-character nonce reply then advances the
                // machine.
                characteristic.setValue(ByteUtils.prepend(HexUtils.parseByte("02"), keyData.getValue()));
                if (!bleService.writeCharacteristic(characteristic)) {
                    context.fire(Event.disconnect);
                }
                logger.debug("WROTE IDD AND AT: " + context.getState().name());
            }
        });

        stateMachine.addHandler(State.READ_RANDOM_NONCE, new StateHandler<ExchangeContextV1>() {
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {

                context.trigger(Event.writeRandomSigned);
            }
        });

        stateMachine.addHandler(State.WRITE_SIGNED_RANDOM, new StateHandler<ExchangeContextV1>() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {
                logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED");
                // Here a bad service list or a missing SIGNED_RANDOM tag returns without firing
                // disconnect, so the machine stays in WRITE_SIGNED_RANDOM.
                final Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                if (!gattServices.isPresent() || gattServices.get().size() != 1) {
                    return;
                }
                final BluetoothGattCharacteristic characteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

                final KeyTag tag = mobileKey.getKeyTag(new TagId(TagId.SIGNED_RANDOM_TAG));
                if (tag == null) return;

                final byte[] key = tag.getValue();

                // Entering via writeIddAndAtAck means the receiver has already stored the nonce.
                // Its 16 bytes are AES-CBC encrypted with the tag value as key and a new IV, then
                // written after the prefix byte 0x04.
                final byte[] cryptedRandom = AesCipher.encrypt(HexUtils.hexToBytes(context.nonce), key, AesCipher.generateIv(), AesCipher.CipherMode.CBC);

                // write
                characteristic.setValue(ByteUtils.prepend(HexUtils.parseByte("04"), cryptedRandom));
                if (!bleService.writeCharacteristic(characteristic)) {
                    context.fire(Event.disconnect);
                }
                logger.debug("ENCRYPTED RANDOM WROTE");
            }
        });

        stateMachine.addHandler(State.PROCESS_OK, new StateHandler<ExchangeContextV1>() {
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {

                logger.debug("ENTER PROCESS_OK");
                // Status 0x01 and 0x05 become authentication and key-data errors; any other status
                // is passed on as a successful response.
                ControlResponse response = context.response;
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
                // Cleanup follows the callback: the receiver is removed, running is cleared, the
                // context is set straight back to IDLE without a transition, and the key is
                // dropped.
                unregisterReceiver();
                connectionState.setRunning(false);

                //V1 protocol exchange specific
                exchangeContext.setState(State.IDLE);
                mobileKey = null;
            }
        });

        // Keyed by the disconnect event rather than a state, this handler only drops the key.
        stateMachine.addHandler(Event.disconnect, new StateHandler<ExchangeContextV1>() {
            @Override
            public void handle(ExchangeContextV1 context) throws Exception {
                mobileKey = null;
            }
        });

    }

}
