/*
 * Names the events and states of the key-exchange state machine; the enums hold no data or
 * behavior, and ProtocolV1Coordinator wires some of them into its transitions and handlers.
 */
package com.oblevex.justinmobile.obscured;

public class ExchangeStates {

    /**
     * Implements the package's Event interface so these constants can be passed to on(...),
     * fire(...) and addHandler.
     */
    public enum Event implements com.oblevex.justinmobile.obscured.Event {
        unexpectedResponse,
        connecting,
        connectedWithServices,
        readProtocolInfo, receivedProtocolInfo,
        enableIndication,
        writeIddAndAt,
        writeIddAndAtAck,
        readRandom,
        randomReceived,
        writeRandomSigned,
        writeRandomSignedAck,
        disconnect,
    }

    public enum State implements com.oblevex.justinmobile.obscured.State {
        IDLE(),
        CONNECTING(),
        CONNECTED_WITH_SERVICES(),
        READ_PROTOCOL_INFO(),
        HANDLE_PROTOCOL_VERSION(),
        WRITE_IDD_AND_AT(),
        WRITE_IDD_AT(),
        READ_RANDOM_NONCE(),
        ENABLE_INDICATION(),
        WRITE_SIGNED_RANDOM(),
        WAIT_SIGN_RESULT(),
        PROCESS_OK(),
        END(),

    }

}
