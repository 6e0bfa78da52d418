package com.oblevex.justinmobile.obscured;

/**
 * APDU layer entry point: process, reset, completion and default error code.
 */
public interface Iso7816Layer {
    byte[] processApdu(byte[] data);
    void cleanUp();
    void completeProcess();
    void setDefaultErrorCode(int errorCode);
}
