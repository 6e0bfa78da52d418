package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Base of JustinBle: the 2.1.0 API is inherited, and construction may throw.
 */
public abstract class BaseBleManager extends BleLockOpener {

    protected LockOpeningParams defaultLockOpeningParams = new LockOpeningParams.Builder().setOpeningMode(0).build();

    protected BaseBleManager(Context context) throws JustinException {
        super(context);
    }

    /**
     * The 3.1.0 entry (startOpening). For now it runs the 2.1.0 engine, the status byte reaching
     * the callbacks as a Result.
     */
    protected void handleStartOpening(IJustinBleMobileKeyRetriever retriever, final IJustinBleResultCallbacks callbacks,
                                      LockOpeningParams lockOpeningParams) {
        startLockOpening(retriever, new IJustinBleResultAndDiscoverCallback() {
            @Override
            public void onPeripheralFound() {
                if (callbacks instanceof IJustinBleResultAndDiscoverCallbacks) {
                    ((IJustinBleResultAndDiscoverCallbacks) callbacks).onPeripheralFound();
                }
            }

            @Override
            public void onSuccess(int status) {
                callbacks.onSuccess(new Result(status));
            }

            @Override
            public void onFailure(JustinException justinException) {
                callbacks.onFailure(justinException);
            }
        }, lockOpeningParams);
    }
}
