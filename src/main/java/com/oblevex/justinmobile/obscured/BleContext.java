package com.oblevex.justinmobile.obscured;

/**
 * Context of the BLE session's flow: the error to report and the protocol version the lock read.
 */
public class BleContext extends ExchangeContext {

    public String protocolVersion;

    @Override
    public void reset() {
        protocolVersion = null;
        error = null;
    }
}
