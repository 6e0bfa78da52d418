package com.oblevex.justinmobile.obscured;

/**
 * Context available for state machine actions and handler.
 */
public final class ExchangeContextV1 extends ExchangeContext {

    /**
     * Hex nonce taken from the "03" reply and cleared once it has been consumed.
     */
    public String nonce;

    /**
     * Transient status
     */
    public ControlResponse response;


    /**
     * Clears the exchange data.
     */
    @Override
    public void reset() {
        nonce = null;
        error = null;
        response = null;
    }
}
