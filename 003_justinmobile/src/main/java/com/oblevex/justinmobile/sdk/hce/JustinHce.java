package com.oblevex.justinmobile.sdk.hce;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * <p>The JustinHce (JustinMobile Host Card Emulation) class offers the
 * {@linkplain #init(Context, IJustinHceMobileKeyRetriever, IJustinHceResultCallback, boolean) public static method}
 * to pass the needed callbacks for interacting with Justin Mobile devices.</p>
 * <p>Use this JustinHce class when mobile key updates are not required.</p>
 */
public final class JustinHce extends JustinHceBase {

    /**
     * Built only by createOrUpdateInstance. The RW flag is static and set only in constructors, so
     * it reflects the callback type of the first init call.
     */
    JustinHce(IJustinHceMobileKeyRetriever mobileKeyRetriever, IJustinHceResultBaseCallback justinHceResultBaseCallback) {
        super.setUserApi(mobileKeyRetriever, justinHceResultBaseCallback);
        isMobileKeyInRWMode = false;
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
                            IJustinHceResultCallback resultCallback,
                            boolean needUnlockScreen) throws JustinException {

        // The feature check runs first, so a device without HCE throws before any callback is
        // stored.
        checkHCEPermissions(applicationContext);

        // A repeated init replaces the callbacks and unlock setting of the existing instance
        // instead of creating a new one.
        createOrUpdateInstance(mobileKeyRetriever, resultCallback, needUnlockScreen);
    }
}
