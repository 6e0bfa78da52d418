/*
 * Process-wide singleton for opening a lock with a mobile key. Every startOpening overload ends in
 * the inherited handleStartOpening, passing it a key retriever, the caller's callbacks and opening
 * parameters. When no parameters are given, the inherited defaultLockOpeningParams are used. A
 * fixed MobileKey is wrapped in a retriever that returns that same key, so both key styles take
 * one path.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.obscured.BaseBleManager;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public class JustinBle extends BaseBleManager {

    /**
     * Only the application context goes to the superclass, so the static instance holds no
     * Activity or other short-lived context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile JustinBle instance;

    private JustinBle(Context context) throws JustinException {
        super(context.getApplicationContext());
    }

    /**
     * Synchronized, so simultaneous first calls still create a single instance. The context is
     * used only on the first call. If the constructor throws JustinException, instance stays null
     * and a later call tries again.
     */
    public synchronized static JustinBle getInstance(Context context) throws JustinException {
        if (instance == null) {
            instance = new JustinBle(context);
        }
        return instance;
    }

    public void startOpening(@NonNull final MobileKey mobileKey, @NonNull IJustinBleResultCallbacks callback) {
        startOpening(mobileKey, callback, defaultLockOpeningParams);
    }

    public void startOpening(@NonNull final MobileKey mobileKey, @NonNull IJustinBleResultCallbacks callback, @NonNull LockOpeningParams lockOpeningParams) {
        handleStartOpening(new IJustinBleMobileKeyRetriever() {
            @Override
            @NonNull
            public MobileKey retrieve() {
                return mobileKey;
            }
        }, callback, lockOpeningParams);
    }

    public void startOpening(@NonNull final MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallbacks callbacks) {
        startOpening(mobileKey, callbacks, defaultLockOpeningParams);
    }

    public void startOpening(@NonNull final MobileKey mobileKey, @NonNull IJustinBleResultAndDiscoverCallbacks callbacks, @NonNull LockOpeningParams lockOpeningParams) {
        // The cast picks the fixed-key overload above, but the object passed on is still the
        // discover-capable callbacks instance.
        startOpening(mobileKey, (IJustinBleResultCallbacks) callbacks, lockOpeningParams);
    }

    public void startOpening(@NonNull IJustinBleMobileKeyRetriever mobileKeyCallback, @NonNull IJustinBleResultAndDiscoverCallbacks callbacks) {
        handleStartOpening(mobileKeyCallback, callbacks, defaultLockOpeningParams);
    }

    public void startOpening(@NonNull IJustinBleMobileKeyRetriever mobileKeyCallback, @NonNull IJustinBleResultAndDiscoverCallbacks callbacks, @NonNull LockOpeningParams lockOpeningParams) {
        handleStartOpening(mobileKeyCallback, callbacks, lockOpeningParams);
    }

}
