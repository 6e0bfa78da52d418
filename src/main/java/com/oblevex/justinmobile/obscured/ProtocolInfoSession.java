/*
 * Runs the first steps after a BLE connection: once services are found it reads a protocol-version
 * characteristic, checks the reply against the supported versions, and hands the connection to a
 * session built for that version. Broadcast intents drive the flow from onIntentReceived, and the
 * flow's enter actions issue the next step, so the path is IDLE, CONNECTED_WITH_SERVICES,
 * READ_PROTOCOL_INFO, then HANDLE_PROTOCOL_VERSION. machine.error and machine.protocolVersion pass
 * results between the intent handler and the actions, and a failure sends disconnect, whose
 * handler reports the recorded error through fail.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.List;
import java.util.UUID;

/**
 * This session is responsible for abstracting the first steps after connection
 * It checks compatible lock versions and acts like a selector
 */
public class ProtocolInfoSession extends BaseSession {
  private final Logger logger = LoggerFactory.getLogger(ProtocolInfoSession.class);

  public ProtocolInfoSession(Context context, JustinBleService bleService, ScanResult scanResult) {
    super(context, bleService, scanResult);
  }

  @Override
  protected void onIntentReceived(@NonNull Intent intent) {
    final String action = intent.getAction();
    if (action != null) {
      logger.debug("Action: " + action + " State: " + machine.getState());
      switch (action) {
        case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
          // A connect clears everything posted to the handler, since a null token matches all
          // callbacks and messages.
          handler.removeCallbacksAndMessages(null);
          connectionState.setConnected(true);
          break;
        case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
          connectionState.setConnected(false);
          // The error is stored before the event so the disconnect handler can report it and judge
          // it recoverable; IDLE has no disconnect transition.
          if (machine.getState() != BleMachine.State.IDLE) {
            logger.debug("ACTION_GATT_DISCONNECTED received");
            machine.error = new JustinException(JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR);
            machine.tryHandle(BleMachine.Event.disconnect);
          }
          break;
        case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
          // Services found while not running or not connected are only logged, so the flow stays
          // in its current state.
          if (connectionState.isRunning() && connectionState.isConnected()) {
            logger.debug("Triggering connectedWithServices when: " + machine.getState().name());
            machine.tryHandle(BleMachine.Event.connectedWithServices);
          } else {
            logger.error(String.format("Triggered connectedWithServices when running: %s and connected: %s", connectionState.isRunning(),
                connectionState.isConnected()));
          }
          break;
        case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
          String response = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
          logger.debug("Received data: " + response + " " + ProtocolInfoSession.class.getName());
          if (machine.getState() == BleMachine.State.READ_PROTOCOL_INFO) {
            // The reply holds a two character type followed by a two byte value in hex. Any other
            // length, or a type other than "01", ends the session with 412.
            if (response.length() == 6) {
              String typeStr = response.substring(0, 2);
              String data = response.substring(2);

              if (typeStr.compareTo("01") == 0) {
                byte[] version = HexParser.parse(data);
                // The value bytes are reversed before becoming hex text, so the version string
                // lists them in the opposite order to how they arrived; HANDLE_PROTOCOL_VERSION
                // then checks that string.
                ByteArrays.reverse(version);

                machine.protocolVersion = ByteUtils.toHexString(version);

                logger.debug("trigger receivedProtocolInfo");
                machine.tryHandle(BleMachine.Event.receivedProtocolInfo);
              } else {
                machine.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
                machine.tryHandle(BleMachine.Event.disconnect);
              }
            } else {
              machine.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
              machine.tryHandle(BleMachine.Event.disconnect);
            }
          } else {
            // Data arriving in any other state is only logged.
            logger.debug("New data and not in READ_PROTOCOL_INFO");
          }
          break;
      }

    }
  }

  @Override
  protected void buildFlow() {
    // Only the first call builds the flow; later calls keep it.
    if (flow != null) {
      return;
    }

    // CONNECTED_WITH_SERVICES and READ_PROTOCOL_INFO each accept only their forward event or
    // disconnect, HANDLE_PROTOCOL_VERSION accepts only disconnect, and every disconnect returns to
    // IDLE; IDLE itself accepts only connectedWithServices. The SerialExecutor runs submitted work
    // on the submitting thread.
    flow = FlowBuilder.from(BleMachine.State.IDLE)
        .transit(
            FlowBuilder.on(BleMachine.Event.connectedWithServices).to(BleMachine.State.CONNECTED_WITH_SERVICES)
                .transit(FlowBuilder.on(BleMachine.Event.readProtocolInfo).to(BleMachine.State.READ_PROTOCOL_INFO)
                    .transit(
                        FlowBuilder.on(BleMachine.Event.receivedProtocolInfo).to(BleMachine.State.HANDLE_PROTOCOL_VERSION)
                            .transit(FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE))
                        , FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE)
                    )
                    , FlowBuilder.on(BleMachine.Event.disconnect).to(BleMachine.State.IDLE)
                )
        )
        .executor(new SerialExecutor());

  }

  @Override
  protected void configureFlow() {
    flow.whenEnter(BleMachine.State.IDLE, new StateAction<BleContext>() {
      @Override
      public void call(BleContext context) {

      }
    })
        .whenEvent(BleMachine.Event.disconnect, new StateAction<MachineContext>() {
          @Override
          public void call(MachineContext context) {
            if (machine.error != null) {
              // Missing services count as recoverable, and a GATT server disconnect does too only
              // when a nested session exists and reports it can recover; every other recorded
              // error is not.
              boolean recoverable = machine.error.getErrorCode() == JustinErrorCodes.NO_SERVICES_FOUND_ERROR || (machine.error.getErrorCode() == JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR && session != null && session.canRecover());
              fail(machine.error, true, recoverable);
            } else {
              // A disconnect with no recorded error, such as a failed characteristic read, is
              // reported as a general connection error.
              fail(new JustinException(JustinErrorCodes.CONNECTION_GENERAL_ERROR), true);
            }
          }
        })
        .whenLeave(BleMachine.State.CONNECTING, new StateAction<BleContext>() {
          @Override
          public void call(BleContext context) {

          }
        })
        .whenEnter(BleMachine.State.CONNECTED_WITH_SERVICES, new StateAction<BleContext>() {
          @Override
          public void call(BleContext context) throws Exception {
            logger.debug("CONNECTED AND GOT SERVICES");
            // Entering this state fires readProtocolInfo at once, so the flow moves straight on to
            // reading the version.
            context.handle(BleMachine.Event.readProtocolInfo);
          }
        })
        .whenEnter(BleMachine.State.READ_PROTOCOL_INFO, new StateAction<BleContext>() {
          @Override
          public void call(BleContext context) {
            logger.debug("READ_PROTOCOL_INFO");
            Optional<List<BluetoothGattService>> bGattServices = Optional.fromNullable(bleService.getSupportedGattServices());
            // Exactly one supported GATT service is required; a null list, none or several gives
            // NO_SERVICES_FOUND_ERROR, which the disconnect handler treats as recoverable.
            if (bGattServices.isPresent() && bGattServices.get().size() == 1) {
              BluetoothGattService bGattService = bGattServices.get().get(0);
              BluetoothGattCharacteristic characteristic;
              characteristic = bGattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
              // A true result raises no event here; the flow waits for ACTION_DATA_AVAILABLE,
              // which onIntentReceived parses while in this state.
              boolean succeeded = bleService.readCharacteristic(characteristic);
              if (!succeeded) {
                context.tryHandle(BleMachine.Event.disconnect);
              } else {
                logger.debug("VERSION INFO SUCCESSFULLY READ");
              }
            } else {
              logger.debug("NO_SERVICES_FOUND_ERROR");
              context.error = new JustinException(JustinErrorCodes.NO_SERVICES_FOUND_ERROR);
              context.tryHandle(BleMachine.Event.disconnect);
            }

          }
        })
        .whenEnter(BleMachine.State.HANDLE_PROTOCOL_VERSION, new StateAction<BleContext>() {
          @Override
          public void call(BleContext context) {
            logger.debug("HANDLE_PROTOCOL_VERSION");
            boolean errorManagingVersion = false;


            logger.debug("lock version: " + machine.protocolVersion);
            // An empty or unsupported version, e.g. "0300", fails with
            // INVALID_PROTOCOL_VERSION_ERROR; clearPending runs on both paths before the outcome
            // is acted on.
            if (TextUtils.isEmpty(machine.protocolVersion) || !IntentFilters.isSupportedVersion(machine.protocolVersion)) {
              errorManagingVersion = true;
              logger.debug("Error managing received version");
            }

            clearPending();

            if (errorManagingVersion) {
              context.error = new JustinException(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR);
              logger.error(context.error.getMessage());
              context.tryHandle(BleMachine.Event.disconnect);
            } else {
              final BaseSession that = ProtocolInfoSession.this;
              // The nested session shares this session's context, BLE service, callback and
              // connection state, and is kept in session so the disconnect handler can ask
              // canRecover.
              that.session = IntentFilters.createSession(machine.protocolVersion,
                  that.context,
                  that.bleService,
                  that.callback,
                  that.connectionState);

              // This disconnect sets no error of its own.
              if (that.session == null) {
                context.tryHandle(BleMachine.Event.disconnect);
                return;
              }

              // The nested session starts from the same scan result given to this session's
              // constructor.
              that.session.start(that.scanResult);
            }
          }
        });
  }

}
