/*
 * Maps each numeric code from JustinErrorCodes to a fixed English message for display or logging.
 * The private string constants hold the texts. A static initializer fills a SparseArray keyed by
 * code once, when the class is initialized, and MapJustinException only reads it, falling back to
 * the general error message for any code that was not registered. No call order is needed, because
 * Java finishes the static initializer before any method of the class can run.
 */
package com.oblevex.justinmobile.sdk.exceptions;

import android.util.SparseArray;

/**
 * The class is final and has only static members. The table is written only in the static block
 * and is read afterwards, so lookups from several threads all see the same filled map.
 */
public final class JustinErrorMessages {
    /**
     * Callers reach these texts only through MapJustinException by code. A new error code
     * therefore needs both a constant here and a matching put in the static block, or it will map
     * to the general message.
     */
    private static final String CONNECTION_GENERAL_ERROR_MESSAGE = "A general error has occurred";
    private static final String PROCESS_ALREADY_RUNNING_ERROR_MESSAGE = "Process already running";
    private static final String INCORRECT_MOBILE_KEY_DATA_ERROR_MESSAGE = "Provided binary information for the Mobile Key is not valid";
    private static final String BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE = "Bluetooth is not supported by the device";
    private static final String BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE = "Bluetooth feature is not enabled";
    private static final String BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE = "Bluetooth is not activated or is not ready yet";
    private static final String DISCONNECTED_GATT_SERVER_ERROR_MESSAGE = "GATT (Generic Attribute Profile) server disconnected";
    private static final String OPERATION_CANCELLED_ERROR_MESSAGE = "The operation has been cancelled";
    private static final String NO_SERVICES_FOUND_ERROR_MESSAGE = "The search of services has returned zero results";
    private static final String TIMEOUT_REACHED_ERROR_MESSAGE = "Timeout has been reached";
    private static final String INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE = "Invalid characteristics found in the service";
    private static final String INVALID_PROTOCOL_VERSION_ERROR_MESSAGE = "The lock has returned a protocol version that the current SDK version is not compatible with";
    private static final String INVALID_DATA_RECEIVED_ERROR_MESSAGE = "Invalid data received in the secure protocol process";
    private static final String AUTHENTICATION_FAILED_ERROR_MESSAGE = "An authentication error has occurred between the mobile phone and the lock";
    private static final String BLUETOOTH_NOT_AUTHORIZED_ERROR_MESSAGE = "Bluetooth feature is not authorized";
    private static final String BLUETOOTH_SCANNING_ERROR_MESSAGE = "There has been an error starting the Bluetooth scanning process.";
    private static final String BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE = "Bluetooth service cannot be loaded or found. Check it is properly declared in the AndroidManifest.xml file";
    private static final String COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE = "Coarse permission not granted when it is required since Android 6.0 (target SDK 23)";
    private static final String COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE = "Coarse location not enabled when it is necessary since Android 6.0 (target SDK 23)";
    private static final String HCE_FEATURE_NOT_AVAILABLE_ERROR_MESSAGE = "No NFC Host Card Emulation available in host";
    private static final String FINE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE = "Fine permission not granted when it is required since Android 10.0 (target SDK 29)";
    private static final String FINE_LOCATION_NOT_ENABLED_ERROR_MESSAGE = "Fine location not enabled when it is necessary since Android 10.0 (target SDK 29)";
    private static final String BLUETOOTH_SCAN_NOT_ENABLED_ERROR_MESSAGE = "Bluetooth scan not enabled when it is necessary since Android 12.0 (target SDK 31)";
    private static final String BLUETOOTH_CONNECT_NOT_ENABLED_ERROR_MESSAGE = "Bluetooth connect not enabled when it is necessary since Android 12.0 (target SDK 31)";

    /**
     * SparseArray keeps int keys without boxing them into Integer objects. Each of the 24 codes in
     * JustinErrorCodes is put once, giving 24 entries. A put with a code already present replaces
     * the earlier message, so the codes must stay distinct.
     */
    private static final SparseArray<String> dictionaryJustinErrorResult = new SparseArray<>();
    static {
        // The order of these puts does not matter, because SparseArray keeps its keys sorted. Code
        // 408 has no constant in JustinErrorCodes and no entry here, so it maps to the general
        // message.
        dictionaryJustinErrorResult.put(JustinErrorCodes.CONNECTION_GENERAL_ERROR,CONNECTION_GENERAL_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR,PROCESS_ALREADY_RUNNING_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR,INCORRECT_MOBILE_KEY_DATA_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR,BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR,BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR,BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR,DISCONNECTED_GATT_SERVER_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.OPERATION_CANCELLED_ERROR,OPERATION_CANCELLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.NO_SERVICES_FOUND_ERROR,NO_SERVICES_FOUND_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.TIMEOUT_REACHED_ERROR,TIMEOUT_REACHED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_SERVICE_CHARACTERISTICS_ERROR,INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR,INVALID_PROTOCOL_VERSION_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR,INVALID_DATA_RECEIVED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.AUTHENTICATION_FAILED_ERROR, AUTHENTICATION_FAILED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_NOT_AUTHORIZED_ERROR, BLUETOOTH_NOT_AUTHORIZED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_SCANNING_ERROR, BLUETOOTH_SCANNING_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR, BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.COARSE_LOCATION_PERMISSION_DENIED_ERROR, COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.COARSE_LOCATION_NOT_ENABLED_ERROR, COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.HCE_FEATURE_NOT_AVAILABLE_ERROR, HCE_FEATURE_NOT_AVAILABLE_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.FINE_LOCATION_PERMISSION_DENIED_ERROR, FINE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.FINE_LOCATION_NOT_ENABLED_ERROR, FINE_LOCATION_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_SCAN_NOT_ENABLED_ERROR, BLUETOOTH_SCAN_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_CONNECT_NOT_ENABLED_ERROR, BLUETOOTH_CONNECT_NOT_ENABLED_ERROR_MESSAGE);
    }

    /**
     * Returns the message for errorCode and never returns null for any int, because unknown codes
     * receive the general text. For example, 413 returns "Invalid data received in the secure
     * protocol process", while 408, 0 or -1 return "A general error has occurred".
     */
    public static String MapJustinException(final int errorCode) {
        // indexOfKey returns a negative value when the code is absent. This tells a missing code
        // apart from a present one without relying on get returning null.
        if (dictionaryJustinErrorResult.indexOfKey(errorCode) < 0) {
            // This relies on CONNECTION_GENERAL_ERROR being registered in the static block.
            // Removing that put would make every unknown code return null.
            return dictionaryJustinErrorResult.get(JustinErrorCodes.CONNECTION_GENERAL_ERROR);
        }
        // Reached only for registered codes, whose stored messages are all non-null string
        // constants.
        return dictionaryJustinErrorResult.get(errorCode);
    }
}
