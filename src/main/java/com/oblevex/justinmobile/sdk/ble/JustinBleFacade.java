package com.oblevex.justinmobile.sdk.ble;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Facade interface to keep open only the API functionality of the SDK.
 */
public interface JustinBleFacade {

    /**
     * Starts the opening of a lock.
     *
     * @param mobileKey MobileKey to use to open the lock
     * @param callback listener to be notified of the result
     */
    void startLockOpening(@NonNull final MobileKey mobileKey, @NonNull final IJustinBleResultCallback callback);

    /**
     * Starts the opening of a lock.
     *
     * @param mobileKey MobileKey to use to open the lock
     * @param callback listener to be notified of the result
     * @param params lock opening parameters
     */
    void startLockOpening(@NonNull final MobileKey mobileKey, @NonNull final IJustinBleResultCallback callback, @NonNull final LockOpeningParams params);

    /**
     * Starts the opening of a lock.
     *
     * @param mobileKey MobileKey to use to open the lock
     * @param callback  listener to be notified of discovery and opening results
     */
    void startLockOpening(@NonNull final MobileKey mobileKey, @NonNull final IJustinBleResultAndDiscoverCallback callback);

    /**
     * Starts the opening of a lock.
     *
     * @param mobileKey MobileKey to use to open the lock
     * @param callback listener to be notified of discovery and opening results
     * @param params lock opening parameters
     */
    void startLockOpening(@NonNull final MobileKey mobileKey, @NonNull final IJustinBleResultAndDiscoverCallback callback, @NonNull final LockOpeningParams params);

    /**
     * Starts the opening of a lock.
     *
     * @param retriever MobileKey retriever interface with the implementation to retrieve a valid {@link MobileKey}
     * @param callback listener to be notified of discovery and opening results
     */
    void startLockOpening(@NonNull final IJustinBleMobileKeyRetriever retriever, @NonNull final IJustinBleResultAndDiscoverCallback callback);

    /**
     * Starts the opening of a lock.
     *
     * @param retriever MobileKey retriever interface with the implementation to retrieve a valid {@link MobileKey}
     * @param callback listener to be notified of discovery and opening results
     * @param params lock opening parameters
     */
    void startLockOpening(@NonNull final IJustinBleMobileKeyRetriever retriever, @NonNull final IJustinBleResultAndDiscoverCallback callback, @NonNull final LockOpeningParams params);

}
