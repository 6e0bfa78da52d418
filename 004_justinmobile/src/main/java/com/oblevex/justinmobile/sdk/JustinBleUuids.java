package com.oblevex.justinmobile.sdk;

import com.oblevex.justinmobile.obscured.HexParser;

public interface JustinBleUuids {
    String SERVICE_UUID = "B6E60001-E2E3-BC82-4C72-929D0D29CA17";
    /**
     * Dashes are stripped so that only the 32 hex digits of the UUID are parsed.
     */
    byte[] SERVICE_UUID_BYTES = HexParser.parseHex(SERVICE_UUID.replace("-", ""));

    String CHARACTERISTIC_UUID_2 = "B6E60002-E2E3-BC82-4C72-929D0D29CA17";
    String CHARACTERISTIC_UUID_3 = "B6E60003-E2E3-BC82-4C72-929D0D29CA17";

    String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB";
}
