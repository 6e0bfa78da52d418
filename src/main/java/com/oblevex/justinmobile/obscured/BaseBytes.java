package com.oblevex.justinmobile.obscured;

/**
 * Holds a byte array.
 */
public class BaseBytes {

    private final byte[] bytes;

    public BaseBytes() {
        this(new byte[0]);
    }

    public BaseBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
