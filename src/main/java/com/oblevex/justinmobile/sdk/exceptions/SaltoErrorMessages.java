/*
 * Maps the integer codes of SaltoErrorCodes to English messages. A static initializer fills one
 * SparseArray once, at class load, pairing each code constant with a private message string.
 * MapSaltoException then looks up a code and falls back to the general error message for any code
 * not in the table. The table is written only in that initializer and only read afterwards, so
 * callers just pass a code and get text back.
 */
package com.oblevex.justinmobile.sdk.exceptions;

import android.util.SparseArray;

/**
 * Holds only static members, and all use goes through the static lookup method.
 */
public final class SaltoErrorMessages {

    private static final String CONNECTION_GENERAL_ERROR_MESSAGE = "A general error has occurred";
    private static final String PROCESS_ALREADY_RUNNING_ERROR_MESSAGE = "Process already running";
    private static final String INCORRECT_ACCESS_KEY_DATA_ERROR_MESSAGE = "The provided binary information to the Salto Key is not valid";
    private static final String BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE = "Bluetooth is not supported by the device";
    private static final String BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE = "Bluetooth feature is not enabled";
    private static final String BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE = "Bluetooth is not activated or is not ready yet";
    private static final String DISCONNECTED_GATT_SERVER_ERROR_MESSAGE = "GATT (Generic Attribute Profile) server disconnected";
    private static final String OPERATION_CANCELLED_ERROR_MESSAGE = "Cancelled";
    private static final String NO_SERVICES_FOUND_ERROR_MESSAGE = "No SALTO Services found in peripheral";
    private static final String TIMEOUT_REACHED_ERROR_MESSAGE = "Timeout reached";
    private static final String INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE = "Invalid characteristics found in the service";
    private static final String INVALID_BLE_PROTOCOL_VERSION_ERROR_MESSAGE = "The lock has returned a protocol version that the current SDK version is not compatible with";
    private static final String INVALID_DATA_RECEIVED_ERROR_MESSAGE = "The provided binary information to the Salto Key is not valid";
    private static final String AUTHENTICATION_FAILED_ERROR_MESSAGE = "An authentication error has occurred between the mobile phone and the lock";
    private static final String BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE = "Bluetooth service cannot be loaded or found. Check it is properly declared in the AndroidManifest.xml file";

    /**
     * Both location messages refer to the Android 6.0 runtime permission model and are looked up
     * by codes 501 and 502.
     */
    private static final String COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE = "Coarse permission not granted when it is required since Android 6.0 (target SDK 23)";
    private static final String COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE = "Coarse location not enabled when it is necessary since Android 6.0 (target SDK 23)";

    /**
     * Keyed by error code; SparseArray keeps the int keys unboxed and sorted, so a lookup is a
     * binary search over the stored codes.
     */
    private static final SparseArray<String> dictionarySaltoErrorResult = new SparseArray<>();

    static {
        // The 400 entry must stay, because the lookup below uses it as the fallback for every
        // unknown code.
        dictionarySaltoErrorResult.put(SaltoErrorCodes.CONNECTION_GENERAL_ERROR, CONNECTION_GENERAL_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.PROCESS_ALREADY_RUNNING_ERROR, PROCESS_ALREADY_RUNNING_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INCORRECT_ACCESS_KEY_DATA_ERROR, INCORRECT_ACCESS_KEY_DATA_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_NOT_SUPPORTED_ERROR, BLUETOOTH_NOT_SUPPORTED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_FEATURE_NOT_ENABLED_ERROR, BLUETOOTH_FEATURE_NOT_ENABLED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_NOT_INITIALIZED_ERROR, BLUETOOTH_NOT_INITIALIZED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.DISCONNECTED_GATT_SERVER_ERROR, DISCONNECTED_GATT_SERVER_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.OPERATION_CANCELLED_ERROR, OPERATION_CANCELLED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.NO_SERVICES_FOUND_ERROR, NO_SERVICES_FOUND_ERROR_MESSAGE);
        // Key 410 is also the value of the deprecated NO_LOCKS_FOUND_ERROR, so both names resolve
        // to this timeout message, and a second put under 410 would overwrite it.
        dictionarySaltoErrorResult.put(SaltoErrorCodes.TIMEOUT_REACHED_ERROR, TIMEOUT_REACHED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_SERVICE_CHARACTERISTICS_ERROR, INVALID_SERVICE_CHARACTERISTICS_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_PROTOCOL_VERSION_ERROR, INVALID_BLE_PROTOCOL_VERSION_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.INVALID_DATA_RECEIVED_ERROR, INVALID_DATA_RECEIVED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.AUTHENTICATION_FAILED_ERROR, AUTHENTICATION_FAILED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.BLUETOOTH_SERVICE_NOT_FOUND_ERROR, BLUETOOTH_SERVICE_NOT_FOUND_ERROR_MESSAGE);

        dictionarySaltoErrorResult.put(SaltoErrorCodes.COARSE_LOCATION_PERMISSION_DENIED_ERROR, COARSE_LOCATION_PERMISSION_DENIED_ERROR_MESSAGE);
        dictionarySaltoErrorResult.put(SaltoErrorCodes.COARSE_LOCATION_NOT_ENABLED_ERROR, COARSE_LOCATION_NOT_ENABLED_ERROR_MESSAGE);
    }

    /**
     * Returns a message for any int and never null, since the fallback key 400 is always filled by
     * the static block.
     */
    public static String MapSaltoException(
            int errorCode
    )
    {
        // indexOfKey returns a negative value when the key is absent, so an unknown code such as
        // 408 or -1 gets the text stored for 400, "A general error has occurred"; a known code
        // such as 410 returns "Timeout reached".
        return dictionarySaltoErrorResult.indexOfKey(errorCode) < 0 ? dictionarySaltoErrorResult.get(SaltoErrorCodes.CONNECTION_GENERAL_ERROR) : dictionarySaltoErrorResult.get(errorCode);
    }

}
