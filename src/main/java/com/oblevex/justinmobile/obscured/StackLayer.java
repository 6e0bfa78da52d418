package com.oblevex.justinmobile.obscured;

/**
 * One stack generation's entry: encode turns a received frame into the frame to send back. It is
 * the {@link ApduProcessor} of that stack.
 */
public interface StackLayer extends ApduProcessor {

    byte[] encode(byte[] frame);

    @Override
    default byte[] process(byte[] data) {
        return encode(data);
    }
}
