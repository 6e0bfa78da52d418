package com.oblevex.justinmobile.sdk.exceptions;

/**
 * These codes are the keys of the message table in JustinErrorMessages. A new code needs a
 * matching entry there, or MapJustinException returns the general error message for it. The values
 * are not contiguous: 408 is not defined, and numbering jumps from 416 to 500. Callers compare the
 * values directly, so a constant already in use must keep its number.
 */
public interface JustinErrorCodes {

    /**
     * Generic error code to refer to any of the possible Justin exceptions not handled independently
     */
    public static final int CONNECTION_GENERAL_ERROR = 400;

    /**
     * Process already running error code
     */
    public static final int PROCESS_ALREADY_RUNNING_ERROR = 401;

    /**
     * Binary data of the Mobile Key is not valid
     */
    public static final int INCORRECT_MOBILE_KEY_DATA_ERROR = 402;

    /**
     * Device has no Bluetooth capability
     */
    public static final int BLUETOOTH_NOT_SUPPORTED_ERROR = 403;

    /**
     * Bluetooth is not enabled
     */
    public static final int BLUETOOTH_FEATURE_NOT_ENABLED_ERROR = 404;

    /**
     * Bluetooth is not activated
     */
    public static final int BLUETOOTH_NOT_INITIALIZED_ERROR = 405;

    /**
     * GATT server disconnected
     */
    public static final int DISCONNECTED_GATT_SERVER_ERROR = 406;

    /**
     * The current operation has been cancelled
     */
    public static final int OPERATION_CANCELLED_ERROR = 407;

    /**
     * The search of services has returned zero results
     */
    public static final int NO_SERVICES_FOUND_ERROR = 409;

    /**
     * Timeout reached
     */
    public static final int TIMEOUT_REACHED_ERROR = 410;

    /**
     * Invalid characteristics found in the service
     */
    public static final int INVALID_SERVICE_CHARACTERISTICS_ERROR = 411;

    /**
     * Invalid protocol version
     */
    public static final int INVALID_PROTOCOL_VERSION_ERROR = 412;

    /**
     * Invalid data received in the secure protocol process
     */
    public static final int INVALID_DATA_RECEIVED_ERROR = 413;

    /**
     * Authentication error between the mobile phone and the lock
     */
    public static final int AUTHENTICATION_FAILED_ERROR = 414;

    /**
     * Bluetooth feature is not authorized
     */
    public static final int BLUETOOTH_NOT_AUTHORIZED_ERROR = 415;

    /**
     * Bluetooth scanning process error
     */
    public static final int BLUETOOTH_SCANNING_ERROR = 416;

    /**
     * Bluetooth service cannot be loaded or found
     */
    public static final int BLUETOOTH_SERVICE_NOT_FOUND_ERROR = 500;

    /**
     * Coarse location permission not granted when it is required (Android 6.0 / target SDK 23)
     */
    public static final int COARSE_LOCATION_PERMISSION_DENIED_ERROR = 501;

    /**
     * Coarse location not enabled when it is necessary (Android 6.0 / target SDK 23)
     */
    public static final int COARSE_LOCATION_NOT_ENABLED_ERROR = 502;

    /**
     * Android has no NFC Host Card Emulation support
     */
    public static final int HCE_FEATURE_NOT_AVAILABLE_ERROR = 503;

    /**
     * Fine location permission not granted when it is required (Android 10.0 / target SDK 29)
     */
    public static final int FINE_LOCATION_PERMISSION_DENIED_ERROR = 504;

    /**
     * Fine location not enabled when it is necessary (Android 10.0 / target SDK 29)
     */
    public static final int FINE_LOCATION_NOT_ENABLED_ERROR = 505;

    /**
     * Bluetooth scan not enabled when it is necessary (Android 12.0 / target SDK 31)
     */
    public static final int BLUETOOTH_SCAN_NOT_ENABLED_ERROR = 506;

    /**
     * Bluetooth connect not enabled when it is necessary (Android 12.0 / target SDK 31)
     */
    public static final int BLUETOOTH_CONNECT_NOT_ENABLED_ERROR = 507;
}
