package com.oblevex.justinmobile.obscured;

public final class ExchangeContextV2 extends ExchangeContext{

    /**
     * Hex protocol version, cleared by reset together with the inherited error.
     */
    public String protocolVersion;

    /**
     * Clears the exchange data.
     */
    @Override
    public void reset() {
        protocolVersion = null;
        error = null;
    }

}
