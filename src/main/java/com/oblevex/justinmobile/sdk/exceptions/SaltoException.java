/*
 * Pairs an integer error code with a message looked up once at construction; later changes to the
 * protected errorCode do not change that message.
 */
package com.oblevex.justinmobile.sdk.exceptions;

/**
 * The older name of JustinException: same codes, messages from SaltoErrorMessages.
 */
public class SaltoException extends Exception {

    protected int errorCode;

    public SaltoException(int errorCode) {
        // Unknown codes keep their value but get the general error message.
        super(SaltoErrorMessages.MapSaltoException(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
