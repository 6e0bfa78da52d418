/*
 * Checked exception that carries only a message, with no cause.
 */
package com.oblevex.justinmobile.obscured;

public class ReaderException extends Exception {

    private static final long serialVersionUID = 904045792722645067L;

    public ReaderException(String message) {
        super(message);
    }
}
