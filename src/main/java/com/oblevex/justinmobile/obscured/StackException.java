/*
 * Unchecked exception holding a message; ProtocolException extends it.
 */
package com.oblevex.justinmobile.obscured;

public class StackException extends RuntimeException {
    public StackException(String msg) {
        super(msg);
    }
}
