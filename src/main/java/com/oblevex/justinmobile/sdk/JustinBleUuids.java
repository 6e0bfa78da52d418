/*
 * Fixed Bluetooth LE identifiers for the lock service, its two characteristics and the
 * notification descriptor.
 */
package com.oblevex.justinmobile.sdk;

import com.oblevex.justinmobile.obscured.HexUtils;

public interface JustinBleUuids {

    String SERVICE_UUID = "B6E60001-E2E3-BC82-4C72-929D0D29CA17";
    /**
     * Strips the dashes so the 32 hex digits convert to the 16-byte service UUID, computed once
     * when the interface loads.
     */
    byte[] SERVICE_UUID_BYTES = HexUtils.hexToBytes(SERVICE_UUID.replace("-", ""));
    String WRITE_CHARACTERISTIC_UUID = "B6E60002-E2E3-BC82-4C72-929D0D29CA17";
    String NOTIFY_CHARACTERISTIC_UUID = "B6E60003-E2E3-BC82-4C72-929D0D29CA17";
    String CHARACTERISTIC_UUID_2 = "B6E60002-E2E3-BC82-4C72-929D0D29CA17";
    String CHARACTERISTIC_UUID_3 = "B6E60003-E2E3-BC82-4C72-929D0D29CA17";
    /**
     * Standard Client Characteristic Configuration descriptor.
     */
    String CLIENT_CONFIG_DESCRIPTOR_UUID =  "00002902-0000-1000-8000-00805F9B34FB";
}
