/*
 * Stores the result code as an int, non-negative when built by fromStatus; OpResult computes the
 * group anew on every getGroup or toString call.
 */
package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.sdk.common.OpResult;

/**
 * The outcome of an opening: the lock's result code (see {@link OpResult}).
 */
public class Result {

    private final int opResult;

    public Result(int opResult) {
        this.opResult = opResult;
    }

    /**
     * From the lock's status byte, read unsigned.
     */
    public static Result fromStatus(byte status) {
        // A status byte of 0xF0 is -16 as a Java byte; masking gives 240, where a plain cast would
        // keep -16.
        return new Result(status & 0xFF);
    }

    public int getOpResult() {
        return opResult;
    }

    public OpResult.Group getGroup() {
        return OpResult.getGroup(opResult);
    }

    @Override
    public String toString() {
        return "Result{opResult=" + opResult + ", group=" + getGroup() + "}";
    }
}
