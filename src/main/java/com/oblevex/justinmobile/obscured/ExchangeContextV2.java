package com.oblevex.justinmobile.obscured;

public final class ExchangeContextV2 extends ExchangeContext{

    /**
     * Hex nonce, cleared by reset together with the inherited error.
     */
    public String nonce;

    /**
     * Clears the exchange data.
     */
    @Override
    public void reset() {
        nonce = null;
        error = null;
    }

}
