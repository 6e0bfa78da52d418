package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.content.Context;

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
    @TargetApi(19)
    public static void initialize(final Context context,
                                                 final IJustinHceMobileKeyRetriever mobileKeyRetriever,
                                                 final IJustinHceResultCallbacks resultCallbacks,
                                                 final boolean isUnlockRequired) throws JustinException {
        // Runs before the instance is created, so a device without HCE throws and gets no instance
        // and no change to the unlock flag.
        checkHCEPermissions(context);
        createOrUpdateInstance(mobileKeyRetriever, resultCallbacks, isUnlockRequired);
    }
}
