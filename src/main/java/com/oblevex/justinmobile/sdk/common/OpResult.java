package com.oblevex.justinmobile.sdk.common;

public final class OpResult {

    /**
     * Result group, taken from the two lowest bits of a result code.
     */
    public enum Group {

        /**
         * No result is available.
         */
        UNKNOWN_RESULT,

        /**
         * The operation failed.
         */
        FAILURE,

        /**
         * The operation was accepted.
         */
        ACCEPTED,

        /**
         * The operation was rejected.
         */
        REJECTED
    }

    /**
     * Each code carries its group in the two low bits; the upper bits tell codes within one group
     * apart.
     */
    public static final int AUTH_SUCCESS_UNKNOWN_RESULT   = 0x0000; // Unknown

    public static final int AUTH_SUCCESS_ACCESS_GRANTED   = 0x0002; // Access granted
    public static final int AUTH_SUCCESS_ACCESS_REJECTED  = 0x0003; // Access rejected
    public static final int AUTH_SUCCESS_DOOR_IN_OFFICE   = 0x0006; // Door in office
    public static final int AUTH_SUCCESS_END_OFFICE       = 0x000A; // End office
    public static final int AUTH_SUCCESS_OPENING_ROLLER   = 0x000E; // Opening roller
    public static final int AUTH_SUCCESS_CLOSING_ROLLER   = 0x0012; // Closing roller
    public static final int AUTH_SUCCESS_STOP_ROLLER      = 0x0016; // Stop roller
    public static final int AUTH_SUCCESS_WAIT_SECOND_CARD = 0x001A; // Wait second card

    public static final int AUTH_SUCCESS_PIN_REQUIRED     = 0x0007; // PIN required
    public static final int AUTH_SUCCESS_CANCELLED_KEY    = 0x000B; // Cancelled key
    public static final int AUTH_SUCCESS_WAIT_HOST_RESPONSE = 0x001E; // Waiting for response from the host
    public static final int AUTH_SUCCESS_FINGER_REQUIRED = (0x1B);
    public static final int AUTH_SUCCESS_KEY_PROCESSED = (0x1E);

    /**
     * Only the two lowest bits decide the group. For example, 0x000E & 3 = 2 gives ACCEPTED,
     * 0x0007 & 3 = 3 gives REJECTED, and 0x001E & 3 = 2 gives ACCEPTED.
     */
    public static Group getGroup(int opResult) {
        switch (opResult & 0x0003) {
            case 0:
                return Group.UNKNOWN_RESULT;
            case 1:
                return Group.FAILURE;
            case 2:
                return Group.ACCEPTED;
            case 3:
                return Group.REJECTED;
            // Unreachable because the mask limits the value to 0..3, negative codes included; it
            // lets the switch return on every path.
            default:
                return Group.UNKNOWN_RESULT;
        }
    }
}
