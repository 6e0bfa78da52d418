package com.oblevex.justinmobile.obscured;

/**
 * APDU layer entry point: process, reset, completion and default error code.
 */
public interface ByteTransformer {
    byte[] transform(byte[] data);
    void flush();
    void release();
    void setDefaultErrorCode(int errorCode);
}
