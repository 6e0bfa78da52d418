package com.oblevex.justinmobile.sdk.common;

/**
 * {@link OpResult} represents the outcome of an operation.
 *
 * It also provides a static utility to get the group of an outcome.
 */
@SuppressWarnings("WeakerAccess")
public final class OpResult {

    /**
     * Outcome codes are grouped by their two low bits (see getGroup), so a new constant's low bits
     * fix its group.
     */
    public static final int AUTH_SUCCESS_UNKNOWN_RESULT = 0x00;
    public static final int AUTH_SUCCESS_ACCESS_GRANTED = (0x02);
    public static final int AUTH_SUCCESS_ACCESS_REJECTED = (0x03);

    public static final int AUTH_SUCCESS_DOOR_IN_OFFICE = (0x06);
    public static final int AUTH_SUCCESS_END_OFFICE = (0x0A);
    public static final int AUTH_SUCCESS_OPENING_ROLLER = (0x0E);

    public static final int AUTH_SUCCESS_CLOSING_ROLLER = (0x12);
    public static final int AUTH_SUCCESS_STOP_ROLLER = (0x16);
    public static final int AUTH_SUCCESS_WAIT_SECOND_CARD = (0x1A);
    public static final int AUTH_SUCCESS_PIN_REQUIRED = (0x07);
    public static final int AUTH_SUCCESS_CANCELLED_KEY = (0x0B);
    public static final int AUTH_SUCCESS_FINGER_REQUIRED = (0x1B);
    public static final int AUTH_SUCCESS_KEY_PROCESSED = (0x1E);

    public enum Group {
        UNKNOWN_RESULT,
        FAILURE,
        ACCEPTED,
        REJECTED
    }

    /**
     * Only the two low bits count, so any int, negative ones included, maps to a group. Examples:
     * 0x06 & 0x03 = 0x02 gives ACCEPTED, 0x07 & 0x03 = 0x03 gives REJECTED, and 0x00 gives
     * UNKNOWN_RESULT.
     */
    public static Group getGroup(int opResult) {
        switch(opResult & 0x03) {
            case (0x02):
                return Group.ACCEPTED;

            case (0x03):
                return Group.REJECTED;

            // None of the constants above ends in binary 01, so FAILURE is only reached by codes
            // not listed here.
            case (0x01):
                return Group.FAILURE;

            default:
                return Group.UNKNOWN_RESULT;
        }
    }
}
