package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public final class JustinHce extends JustinHceBase {

    /**
     * Sets the static flag shared by all instances. The last constructed instance decides whether
     * the key is in RW mode.
     */
    JustinHce(final IJustinHceMobileKeyRetriever hceMobileKeyRetriever,
              final IJustinHceResultBaseCallbacks hceResultCallbacks) {
        super.setUserApi(hceMobileKeyRetriever, hceResultCallbacks);
        isMobileKeyInRWMode = false;
    }

    /**
     * Initialize the Justin class and all required classes.
     * These are the minimal callbacks to implement if you want to get
     * the outcome of the operations.
     *
     * @param context the context
     * @param mobileKeyRetriever retriever of the current MobileKey
     * @param resultCallbacks the result callbacks
     * @param isUnlockRequired whether the phone has to be unlocked to process HCE transactions
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void initialize(final Context context,
                                                 final IJustinHceMobileKeyRetriever mobileKeyRetriever,
                                                 final IJustinHceResultCallbacks resultCallbacks,
                                                 final boolean isUnlockRequired) throws JustinException {
        // Runs before the instance is created, so a device without HCE throws and gets no instance
        // and no change to the unlock flag.
        checkHceFeature(context);
        createOrUpdateInstance(mobileKeyRetriever, resultCallbacks, isUnlockRequired);
    }

    /**
     * <p>Registers the callbacks used by the HCE service for tap to open operations.</p>
     *
     * @param applicationContext context used to check the HCE feature of the device.
     * @param mobileKeyRetriever mandatory interface for getting the
     *                           {@linkplain MobileKey Mobile Key}.
     * @param resultCallback     mandatory result interface for tap to open operations.
     * @param needUnlockScreen   whether the device screen must be unlocked for the HCE exchange.
     * @throws JustinException HCE feature not available.
     */
    public static void init(Context applicationContext,
                            IJustinHceMobileKeyRetriever mobileKeyRetriever,
                            IJustinHceResultCallbacks resultCallback,
                            boolean needUnlockScreen) throws JustinException {

        // The feature check runs first, so a device without HCE throws before any callback is
        // stored.
        checkHceFeature(applicationContext);

        // A repeated init in the same mode replaces the callbacks and unlock setting of the existing
        // instance instead of creating a new one.
        createOrUpdateInstance(mobileKeyRetriever, resultCallback, needUnlockScreen);
    }
}
