package com.oblevex.justinmobile.sdk.hce;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Obtain the result of various operations performed in the {@link JustinHce}
 */
public interface IJustinHceResultBaseCallbacks {

    /**
     * Notifies the outcome of the operation.
     *
     * @param result     The outcome coming from the Lock.
     * @param locationId The id of the registered Lock on which the input originated.
     */
    void onSuccess(@NonNull Result result, @NonNull String locationId);

    /**
     * Notify that the process has been aborted and also the cause of this error.
     * The cause will be one exception included in {@link com.oblevex.justinmobile.sdk.exceptions.JustinException}
     * list.
     *
     * @param justinException The exception that will give information to callers of what happened.
     * @param locationId      The id of the registered Lock on which the input originated.
     */
    void onFailure(@NonNull JustinException justinException, @Nullable String locationId);
}
