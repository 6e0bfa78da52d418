/*
 * Turns one incoming command byte array into its response bytes.
 */
package com.oblevex.justinmobile.obscured;

public interface ApduProcessor {
    byte[] process(byte[] data);
}
