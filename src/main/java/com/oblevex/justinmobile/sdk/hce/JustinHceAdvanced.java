package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Advanced HCE mode: besides the outcome of the operations, the app is notified whenever the
 * mobile key is updated.
 * <p>
 * Create an Instance of this class through the initialize static method.
 */
public final class JustinHceAdvanced extends JustinHceBase {

    /**
     * Only createOrUpdateInstance calls this, after it sees an
     * IJustinHceResultWithMobileKeyUpdatedCallbacks callback.
     */
    JustinHceAdvanced(final IJustinHceMobileKeyRetriever mobileKeyRetriever,
                      final IJustinHceResultBaseCallbacks resultCallbacks) {
        super.setUserApi(mobileKeyRetriever, resultCallbacks);
        // Static, so this turns on key updates for the whole SDK, and isMobileKeyInRWMode()
        // reports it.
        isMobileKeyInRWMode = true;
    }

    /**
     * Initializes the Justin class and all its required classes. These are the minimal callbacks
     * to implement if you want to get notified about the outcome of the operations.
     *
     * This mode gives the updated mobile key in the callback
     * {@link IJustinHceResultWithMobileKeyUpdatedCallbacks#onMobileKeyUpdated}
     *
     * @param context A reference to the Android {@link Context}
     * @param mobileKeyRetriever Retrieve methods of the current user MobileKey by notifying
     *                           as soon as a communication is initiated.
     * @param resultWithMobileKeyUpdatedCallback The result callbacks. Get notified about the
     *                                           outcome of the operations
     * @param isUnlockRequired When this value is set to <code>true</code>, the phone has to be
     *                         unlocked in order to process any HCE transaction. Set it to
     *                         <code>false</code> to avoid this initial constraint.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void initialize(final Context context,
                                 final IJustinHceMobileKeyRetriever mobileKeyRetriever,
                                 final IJustinHceResultWithMobileKeyUpdatedCallbacks resultWithMobileKeyUpdatedCallback,
                                 final boolean isUnlockRequired) throws JustinException {
        checkHceFeature(context);
        // A JustinHce instance that already exists is replaced by a JustinHceAdvanced one, which
        // turns the RW flag on.
        createOrUpdateInstance(mobileKeyRetriever, resultWithMobileKeyUpdatedCallback, isUnlockRequired);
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
                            IJustinHceResultWithMobileKeyUpdatedCallbacks resultCallback,
                            boolean needUnlockScreen) throws JustinException {

        // Checked first, so without the HCE system feature a JustinException is thrown and nothing
        // is registered.
        checkHceFeature(applicationContext);

        // With an existing advanced instance only its callbacks and the unlock setting change. Key
        // updates reach the app only while the stored callback implements the update interface.
        createOrUpdateInstance(mobileKeyRetriever, resultCallback, needUnlockScreen);
    }
}
