package com.oblevex.justinmobile.obscured;

/**
 * The error of an OperationResult: TlvNode's message holder, set by the message constructor.
 */
public class ErrorResult extends TlvNode {

    public ErrorResult(final String message) {
        super(message);
    }

    public boolean isError() {
        return isSet();
    }
}
