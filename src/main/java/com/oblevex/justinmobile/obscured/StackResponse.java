package com.oblevex.justinmobile.obscured;

/**
 * The value of the key's result tag after an exchange: byte 0 is the lock's result code (null for
 * an empty tag), followed by the audit records.
 */
public class StackResponse extends ControlResponse {

    public StackResponse(byte[] tagValue) {
        super(tagValue);
    }

    public Byte getResultCode() {
        return getStatus();
    }
}
