package com.oblevex.justinmobile.obscured;

/**
 * Receives a single outcome. onError carries an integer error code.
 */
public interface Coordinator {

    void onError(int code);

    void onSuccess();
}
