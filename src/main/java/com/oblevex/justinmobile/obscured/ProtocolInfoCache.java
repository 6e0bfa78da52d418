package com.oblevex.justinmobile.obscured;

/**
 * The lock sends its protocol version least significant byte first (00 02 for 0200): store puts
 * the bytes in reading order, in place.
 */
public class ProtocolInfoCache {

    public static void store(byte[] data) {
        ByteArrays.reverse(data);
    }
}
