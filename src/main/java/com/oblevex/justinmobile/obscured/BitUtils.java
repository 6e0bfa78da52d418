package com.oblevex.justinmobile.obscured;

public class BitUtils {

    /**
     * Bit 0 is the least significant.
     */
    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
