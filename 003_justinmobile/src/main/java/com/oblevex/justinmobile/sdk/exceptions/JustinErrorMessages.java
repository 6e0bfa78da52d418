package com.oblevex.justinmobile.sdk.exceptions;

import android.util.SparseArray;

/**
 * Maps each JustinErrorCodes value to its fixed message text, which becomes the JustinException
 * message.
 */
public final class JustinErrorMessages {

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
    private static final String BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE = "Bluetooth service cannot be loaded or found. Check it is properly declared in the AndroidManifest.xml file";
    private static final String COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE = "Coarse permission not granted when it is required since Android 6.0 (target SDK 23)";
    private static final String COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE = "Coarse location not enabled when it is necessary since Android 6.0 (target SDK 23)";
    private static final String HCE_FEATURE_NOT_AVAILABLE_ERROR_MESSAGE = "No NFC Host Card Emulation available in host";
    /**
     * Keyed by int code so lookups avoid boxing. It is filled once in the static initializer and
     * is only read afterwards.
     */
    private static final SparseArray<String> dictionaryJustinErrorResult;

    static {
        // A code added to JustinErrorCodes without a put here makes MapJustinException fall back
        // to the general error message.
        dictionaryJustinErrorResult = new SparseArray<>();

        dictionaryJustinErrorResult.put(JustinErrorCodes.CONNECTION_GENERAL_ERROR, CONNECTION_GENERAL_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.PROCESS_ALREADY_RUNNING_ERROR, PROCESS_ALREADY_RUNNING_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR, INCORRECT_MOBILE_KEY_DATA_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR, BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR, BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR, BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.DISCONNECTED_GATT_SERVER_ERROR, DISCONNECTED_GATT_SERVER_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.OPERATION_CANCELLED_ERROR, OPERATION_CANCELLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.NO_SERVICES_FOUND_ERROR, NO_SERVICES_FOUND_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.TIMEOUT_REACHED_ERROR, TIMEOUT_REACHED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_SERVICE_CHARACTERISTICS_ERROR, INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_PROTOCOL_VERSION_ERROR, INVALID_PROTOCOL_VERSION_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.INVALID_DATA_RECEIVED_ERROR, INVALID_DATA_RECEIVED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.AUTHENTICATION_FAILED_ERROR, AUTHENTICATION_FAILED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR, BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.COARSE_LOCATION_PERMISSION_DENIED_ERROR, COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.COARSE_LOCATION_NOT_ENABLED_ERROR, COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE);
        dictionaryJustinErrorResult.put(JustinErrorCodes.HCE_FEATURE_NOT_AVAILABLE_ERROR, HCE_FEATURE_NOT_AVAILABLE_ERROR_MESSAGE);
    }

    /**
     * Never returns null for any int input. An unknown code, such as 0 or 408, gets the
     * CONNECTION_GENERAL_ERROR message, so callers need no null check.
     */
    public static String MapJustinException(int errorCode) {
        // indexOfKey is negative when the code is absent, so the lookup below cannot yield null
        // for an unregistered code.
        if (dictionaryJustinErrorResult.indexOfKey(errorCode) < 0) {
            return dictionaryJustinErrorResult.get(JustinErrorCodes.CONNECTION_GENERAL_ERROR);
        }
        return dictionaryJustinErrorResult.get(errorCode);
    }
}
