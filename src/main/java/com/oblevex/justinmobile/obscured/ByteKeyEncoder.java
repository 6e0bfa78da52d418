package com.oblevex.justinmobile.obscured;

/**
 * The text form of a key id, under which the app looks the key up: uppercase hex.
 */
public class ByteKeyEncoder {

    public static String encode(byte[] keyId) {
        return ByteUtils.toHexString(keyId);
    }
}
