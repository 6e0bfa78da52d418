package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * The outcome of an HCE tap, reported by the stack at the end of the tap.
 */
public interface ResultCallbacks {
    void onSuccess(Result result, @NonNull String installationId);

    void onFailure(JustinException e, @Nullable String installationId);
}
