package com.oblevex.justinmobile.obscured;

/**
 * {@link HexUtils} under the names the BLE sessions use.
 */
public class HexParser extends HexUtils {

    public static byte[] parse(String hex) {
        return hexToBytes(hex);
    }

    public static boolean isHexString(String text) {
        return isHex(text);
    }
}
