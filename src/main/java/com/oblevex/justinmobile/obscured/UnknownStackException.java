/*
 * Being a RuntimeException, it passes up through methods without a throws clause until a caller
 * maps it.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Unchecked. The first APDU announced no stack this SDK speaks. Not a StackException: callers
 * catch StackException first and map this one to another error code.
 */
public class UnknownStackException extends RuntimeException {
    public UnknownStackException(String msg) {
        super(msg);
    }
}
