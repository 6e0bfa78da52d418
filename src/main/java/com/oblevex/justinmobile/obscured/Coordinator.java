package com.oblevex.justinmobile.obscured;

/**
 * Receives a single outcome. setErrorCode carries an integer error code. It is the stack's
 * {@link HceCallback}.
 */
public interface Coordinator extends HceCallback {

    void setErrorCode(int code);

    void processKeyResponse();

    @Override
    default void setDefaultErrorCode(int code) {
        setErrorCode(code);
    }

    @Override
    default void onComplete() {
        processKeyResponse();
    }
}
