package com.oblevex.justinmobile.obscured;

/**
 * The check code of a key id: its CRC-16, low byte first.
 */
public class CheckCodeGenerator {

    public static byte[] generate(byte[] id) {
        return Crc16.crc16(id);
    }
}
