/*
 * Lets a caller set the fallback error code and report that processing finished.
 */
package com.oblevex.justinmobile.obscured;

public interface HceCallback {
    void setDefaultErrorCode(int errorCode);

    void onComplete();
}
