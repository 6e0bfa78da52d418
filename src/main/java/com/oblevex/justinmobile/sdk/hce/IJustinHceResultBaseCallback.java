package com.oblevex.justinmobile.sdk.hce;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Receives outcomes of HCE tap operations.
 */
public interface IJustinHceResultBaseCallback {
    /**
     * Handler for results of a completed tap to open operation with HCE.
     * <p>
     * Result codes are defined in the {@linkplain OpResult OpResult} class as a set of constants.
     * Use {@link OpResult#getGroup(int) OpResult.getGroup(int)} for getting a OpResult.Group
     * value from a result code.
     * </p>
     *
     * @param result  result value of the executed operation on a lock.
     * @param message message which provides additional information of the result.
     */
    void onSuccess(int result, @NonNull String message);

    /**
     * Handler for problems that get triggered when the tap operation does not complete
     * successfully.
     *
     * @param exception JustinException error that happened in an operation or session with the
     *                  lock. Its message is taken from the
     *                  {@linkplain JustinErrorMessages JustinErrorMessages} class.
     * @param message   Information of the exception. It can be null.
     */
    void onFailure(JustinException exception, @Nullable String message);
}
