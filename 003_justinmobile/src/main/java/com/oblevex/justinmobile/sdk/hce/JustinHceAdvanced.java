package com.oblevex.justinmobile.sdk.hce;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * <p>The JustinHceAdvanced (JustinMobile Host Card Emulation) class offers the
 * {@linkplain #init(Context, IJustinHceMobileKeyRetriever, IJustinHceResultWithMobileKeyUpdatedCallback, boolean) public static method}
 * to pass the needed callbacks for interacting with Justin Mobile devices.</p>
 * <p>Use this JustinHceAdvanced class when mobile key updates must be received through
 * {@linkplain IJustinHceResultWithMobileKeyUpdatedCallback#onMobileKeyUpdated(MobileKey, String)
 * onMobileKeyUpdated}.</p>
 */
public final class JustinHceAdvanced extends JustinHceBase {

    /**
     * Built only by createOrUpdateInstance when the callback implements
     * IJustinHceResultWithMobileKeyUpdatedCallback. Sets the static RW flag, which later init
     * calls leave unchanged.
     */
    JustinHceAdvanced(IJustinHceMobileKeyRetriever mobileKeyRetriever, IJustinHceResultBaseCallback justinHceResultWithMobileKeyUpdatedCallback) {
        super.setUserApi(mobileKeyRetriever, justinHceResultWithMobileKeyUpdatedCallback);
        isMobileKeyInRWMode = true;
    }

    /**
     * <p>Registers the callbacks used by the HCE service for tap to open operations.</p>
     *
     * @param applicationContext context used to check the HCE feature of the device.
     * @param mobileKeyRetriever mandatory interface for getting the
     *                           {@linkplain MobileKey Mobile Key}.
     * @param resultCallback     mandatory result interface for tap to open operations and
     *                           mobile key updates.
     * @param needUnlockScreen   whether the device screen must be unlocked for the HCE exchange.
     * @throws JustinException HCE feature not available.
     */
    public static void init(Context applicationContext,
                            IJustinHceMobileKeyRetriever mobileKeyRetriever,
                            IJustinHceResultWithMobileKeyUpdatedCallback resultCallback,
                            boolean needUnlockScreen) throws JustinException {

        // Checked first, so without the HCE system feature a JustinException is thrown and nothing
        // is registered.
        checkHCEPermissions(applicationContext);

        // With an existing instance only its callbacks and the unlock setting change. Key updates
        // reach the app only while the stored callback implements the update interface.
        createOrUpdateInstance(mobileKeyRetriever, resultCallback, needUnlockScreen);
    }
}
