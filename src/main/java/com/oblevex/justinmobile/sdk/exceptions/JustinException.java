/*
 * Checked exception holding an integer error code, with its message looked up from that code
 * through JustinErrorMessages at construction.
 */
package com.oblevex.justinmobile.sdk.exceptions;

public class JustinException extends Exception {

    protected int errorCode;

    public JustinException(int errorCode) {
        super(JustinErrorMessages.MapJustinException(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
