package com.oblevex.justinmobile.sdk.hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.obscured.KeyResultCallback;
import com.oblevex.justinmobile.obscured.KeyRetriever;
import com.oblevex.justinmobile.obscured.ResultCallback;
import com.oblevex.justinmobile.obscured.TagCodec;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Holds one process-wide instance with the app callbacks; the HCE stack reaches them through the
 * static getters.
 */
public abstract class JustinHceBase {

    /**
     * volatile so the double-checked creation in createOrUpdateInstance publishes a fully built
     * instance.
     */
    protected static volatile JustinHceBase instance = null;
    /**
     * Static flags shared by every instance; isMobileKeyInRWMode is set only by subclass
     * constructors.
     */
    static boolean isMobileKeyInRWMode = false;
    static boolean isUnlockRequired = true;

    private IJustinHceMobileKeyRetriever mKeyRetriever;
    private IJustinHceResultBaseCallback mResultCallback;

    private KeyRetriever mInternalKeyRetriever;
    private ResultCallback mInternalResultCallback;

    /**
     * The adapters read mKeyRetriever and mResultCallback at call time. A later init therefore
     * takes effect while the stack keeps the same adapter objects.
     */
    private KeyRetriever internalMobileKeyRetriever = new KeyRetriever() {
        @Override
        public MobileKey retrieveMobileKey(@NonNull String uniqueId) {
            return mKeyRetriever.retrieve(uniqueId);
        }
    };

    private KeyResultCallback internalResultWithMobileKeyUpdatedCallback = new KeyResultCallback() {

        @Override
        public void onMobileKeyUpdated(@NonNull MobileKey key, @NonNull String s) {
            // Updates are dropped unless the app callback implements the update interface; hidden
            // tags are removed before the key reaches the app.
            if (mResultCallback instanceof IJustinHceResultWithMobileKeyUpdatedCallback) {
                TagCodec.removeHiddenTags(key);
                ((IJustinHceResultWithMobileKeyUpdatedCallback) mResultCallback).onMobileKeyUpdated(key, s);
            }
        }

        @Override
        public void onSuccess(int result, @NonNull String s) {
            mResultCallback.onSuccess(result, s);
        }

        @Override
        public void onFailure(JustinException e, @Nullable String s) {
            mResultCallback.onFailure(e, s);
        }

    };

    public static boolean isMobileKeyInRWMode() {
        return isMobileKeyInRWMode;
    }

    public static boolean isUnlockRequired() {
        return isUnlockRequired;
    }

    /**
     * A null Boolean throws NullPointerException on unboxing.
     */
    public static void setUnlockRequired(Boolean required) {
        JustinHceBase.isUnlockRequired = required;
    }

    /**
     * Null until an init call has created the instance.
     */
    public static KeyRetriever getKeyRetriever() {
        return (instance != null)? instance.mInternalKeyRetriever :  null;
    }

    public static ResultCallback getResultCallback() {
        return (instance != null)? instance.mInternalResultCallback :  null;
    }

    /**
     * Check if the Android host is available for HCE (Host Card Emulation) features.
     *
     * @param applicationContext context used to query the package manager.
     * @throws JustinException HCE feature not available.
     *
     */
    static void checkHCEPermissions(Context applicationContext) throws JustinException {
        if (!applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            throw new JustinException(JustinErrorCodes.HCE_FEATURE_NOT_AVAILABLE_ERROR);
        }
    }

    /**
     * The first call picks the subclass from the callback type, and later calls only swap
     * callbacks. The unlock flag is set on every call.
     */
    static void createOrUpdateInstance(IJustinHceMobileKeyRetriever mobileKeyRetriever,
                                       IJustinHceResultBaseCallback justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback,
                                       boolean isUnlockRequired) {
        if (instance == null)  {
            synchronized (JustinHceBase.class) {
                if (instance == null) {
                    if (justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback instanceof IJustinHceResultWithMobileKeyUpdatedCallback) {
                        instance = new JustinHceAdvanced(mobileKeyRetriever, justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback);
                    } else {
                        instance = new JustinHce(mobileKeyRetriever, justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback);
                    }
                }
            }
        }
        else {
            instance.setUserApi(mobileKeyRetriever, justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback);
        }
        setUnlockRequired(isUnlockRequired);
    }

    void setUserApi(IJustinHceMobileKeyRetriever mobileKeyRetriever, IJustinHceResultBaseCallback justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback) {
        mKeyRetriever = mobileKeyRetriever;
        mResultCallback = justinHceResultWithMobileKeyUpdatedCallbackJustinHceResultBaseCallback;

        mInternalKeyRetriever = internalMobileKeyRetriever;
        mInternalResultCallback = internalResultWithMobileKeyUpdatedCallback;
    }
}
