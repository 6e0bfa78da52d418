/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.oblevex.justinmobile.obscured;

public class ReaderRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 2660004392130947539L;

    public ReaderRuntimeException(String message) {
        super(message);
    }
}
