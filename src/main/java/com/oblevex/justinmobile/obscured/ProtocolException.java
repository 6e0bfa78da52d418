/*
 * StackException subtype that Iso7816Handler catches, answering 6F00 and resetting.
 */
package com.oblevex.justinmobile.obscured;

public class ProtocolException extends StackException {
    public ProtocolException(String msg) {
        super(msg);
    }
}
