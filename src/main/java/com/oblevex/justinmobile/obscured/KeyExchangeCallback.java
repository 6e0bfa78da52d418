package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Result of a key exchange with a lock. The protocol coordinators report through onResponse and
 * onError, the managers implement onSuccess and onFailure: both names reach the same two methods.
 */
public abstract class KeyExchangeCallback implements ErrorCallback {

    public abstract void onSuccess(ControlResponse response);

    public abstract void onFailure(JustinException exception, boolean shouldRetryConnection);

    public final void onResponse(ControlResponse response) {
        onSuccess(response);
    }

    @Override
    public final void onError(JustinException exception, boolean shouldRetryConnection) {
        onFailure(exception, shouldRetryConnection);
    }
}
