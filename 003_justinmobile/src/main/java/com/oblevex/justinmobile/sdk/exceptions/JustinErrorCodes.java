package com.oblevex.justinmobile.sdk.exceptions;

/**
 * Codes passed to JustinException. A code with no entry in JustinErrorMessages gets the general
 * error message. The values are not contiguous.
 */
public interface JustinErrorCodes {

    int CONNECTION_GENERAL_ERROR                 = 400;
    int PROCESS_ALREADY_RUNNING_ERROR            = 401;
    int INCORRECT_MOBILE_KEY_DATA_ERROR          = 402;
    int BLUETOOTH_NOT_SUPPORTED_ERROR            = 403;
    int BLUETOOTH_FEATURE_NOT_ENABLED_ERROR      = 404;
    int BLUETOOTH_NOT_INITIALIZED_ERROR          = 405;
    int DISCONNECTED_GATT_SERVER_ERROR           = 406;
    int OPERATION_CANCELLED_ERROR                = 407;
    int NO_SERVICES_FOUND_ERROR                  = 409;
    int TIMEOUT_REACHED_ERROR                    = 410;
    int INVALID_SERVICE_CHARACTERISTICS_ERROR    = 411;
    int INVALID_PROTOCOL_VERSION_ERROR           = 412;
    int INVALID_DATA_RECEIVED_ERROR              = 413;
    int AUTHENTICATION_FAILED_ERROR              = 414;
    int BLUETOOTH_SERVICE_NOT_FOUND_ERROR        = 500;
    int COARSE_LOCATION_PERMISSION_DENIED_ERROR  = 501;
    int COARSE_LOCATION_NOT_ENABLED_ERROR        = 502;
    int HCE_FEATURE_NOT_AVAILABLE_ERROR          = 503;
}
