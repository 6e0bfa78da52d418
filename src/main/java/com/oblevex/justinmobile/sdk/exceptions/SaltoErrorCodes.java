/*
 * Integer error codes for the SDK, kept as constants on an interface; SaltoErrorMessages keys its
 * message table by these values, and any code outside that table is reported with the general
 * error message.
 */
package com.oblevex.justinmobile.sdk.exceptions;

public interface SaltoErrorCodes {

    int CONNECTION_GENERAL_ERROR = 400;
    int PROCESS_ALREADY_RUNNING_ERROR = 401;
    int INCORRECT_ACCESS_KEY_DATA_ERROR = 402;
    int BLUETOOTH_NOT_SUPPORTED_ERROR = 403;
    int BLUETOOTH_FEATURE_NOT_ENABLED_ERROR = 404;
    int BLUETOOTH_NOT_INITIALIZED_ERROR = 405;
    int DISCONNECTED_GATT_SERVER_ERROR = 406;
    int OPERATION_CANCELLED_ERROR = 407;
    int NO_SERVICES_FOUND_ERROR = 409;
    int TIMEOUT_REACHED_ERROR = 410;
    int INVALID_SERVICE_CHARACTERISTICS_ERROR = 411;
    int INVALID_PROTOCOL_VERSION_ERROR = 412;
    int INVALID_DATA_RECEIVED_ERROR = 413;
    int AUTHENTICATION_FAILED_ERROR = 414;
    int BLUETOOTH_SERVICE_NOT_FOUND_ERROR = 500;

    /**
     * @deprecated shares its value with {@link #TIMEOUT_REACHED_ERROR}.
     */
    @Deprecated
    int NO_LOCKS_FOUND_ERROR = 410;


    /**
     * The location codes sit in the 500 range beside the Bluetooth service code, and each has its
     * own message entry.
     */
    int COARSE_LOCATION_PERMISSION_DENIED_ERROR = 501;
    int COARSE_LOCATION_NOT_ENABLED_ERROR = 502;

}
