package com.oblevex.justinmobile.sdk.hce;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.oblevex.justinmobile.obscured.ActivityCallbacks;
import com.oblevex.justinmobile.obscured.ActivityLifecycleCallbacks;
import com.oblevex.justinmobile.obscured.Logger;
import com.oblevex.justinmobile.obscured.LoggerFactory;
import com.oblevex.justinmobile.obscured.MobileKeyRetriever;
import com.oblevex.justinmobile.obscured.MobileKeyStore;
import com.oblevex.justinmobile.obscured.ResultCallbacks;
import com.oblevex.justinmobile.obscured.ResultWithKeyUpdateCallbacks;
import com.oblevex.justinmobile.obscured.TagCodec;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * JustinHceBase holds the main handle to access Justin HCE. Do not instantiate it directly;
 * use the initialize methods of the classes that extend it.<br>
 */
public abstract class JustinHceBase {

    /**
     * Singleton reference.
     */
    protected static volatile JustinHceBase instance;
    /**
     * A {@link Logger} instance specific for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(JustinHceBase.class);
    /**
     * Static state shared by all instances. The subclass constructors write it, and
     * createOrUpdateInstance does not reset it when reusing an instance.
     */
    static boolean isMobileKeyInRWMode = false;
    /**
     * True until initialize passes another value, so a phone-unlocked requirement is the default.
     */
    static boolean isUnlockRequired = true;
    /**
     * The listener the last setPreferredService call registered, unregistered by the next call.
     */
    private static ActivityLifecycleCallbacks preferredServiceCallbacks;

    private IJustinHceMobileKeyRetriever mKeyRetriever;
    private IJustinHceResultBaseCallbacks mResultCallback;

    /**
     * Retrieves the current Mobile key
     */
    private MobileKeyRetriever mInternalKeyRetriever;

    /**
     * Notifies the outcome of the HCE operations to the app.
     */
    private ResultCallbacks mInternalResultCallback;

    /**
     * Reads mKeyRetriever on each call, so a retriever replaced through setUserApi takes effect
     * without handing out a new wrapper.
     */
    private final MobileKeyRetriever internalMobileKeyRetriever = new MobileKeyRetriever() {
        @Override
        public MobileKey retrieve(@NonNull String installationId) {
            return mKeyRetriever.retrieve(installationId);
        }
    };

    private final ResultWithKeyUpdateCallbacks internalResultWithMobileKeyUpdatedCallback = new ResultWithKeyUpdateCallbacks() {
        @Override
        public void onMobileKeyUpdated(@NonNull MobileKey newMobileKey, @NonNull String installationId) {
            // The key is stored and reported only when the app registered the advanced callback
            // type. The store happens before the app is notified, so the app already sees the new
            // key as current.
            if (mResultCallback instanceof IJustinHceResultWithMobileKeyUpdatedCallbacks) {
                TagCodec.removeHiddenTags(newMobileKey);
                MobileKeyStore.store(newMobileKey);
                ((IJustinHceResultWithMobileKeyUpdatedCallbacks)mResultCallback).onMobileKeyUpdated(newMobileKey, installationId);
            }
        }

        @Override
        public void onSuccess(Result result, @NonNull String installationId) {
            // Forwards the result unchanged. mResultCallback is whatever was last passed to
            // setUserApi.
            mResultCallback.onSuccess(result, installationId);
        }

        @Override
        public void onFailure(JustinException ex, @Nullable String installationId) {
            mResultCallback.onFailure(ex, installationId);
        }
    };

    /**
     * Whether the mobile key may be updated by the SDK (advanced mode).
     */
    public static boolean isMobileKeyInRWMode() {
        return isMobileKeyInRWMode;
    }

    /**
     * Returns the set unlock mode
     * @return boolean True in case the unlock mode is set during the JustinHce initialization
     */
    public static boolean isUnlockRequired() {
        return isUnlockRequired;
    }

    /**
     * Sets the unlocked mode
     * @param unlockRequired boolean if unlocked mode is on when it is set to true
     */
    public static void setUnlockRequired(Boolean unlockRequired) {
        // A null Boolean fails on unboxing with a NullPointerException.
        isUnlockRequired = unlockRequired;
    }

    /**
     * Calls to the key retriever when needed in case of Android HCE
     *
     * @return {@link MobileKeyRetriever}
     */
    public static MobileKeyRetriever getKeyRetriever() {
        // Returns null before any initialize call. Callers must handle that.
        return instance != null ? instance.mInternalKeyRetriever : null;
    }

    /**
     * Use this callback to get general Justin operation feedback.
     *
     * @return {@link ResultCallbacks}
     */
    public static ResultCallbacks getResultCallback() {
        // Returns null before any initialize call.
        return instance != null ? instance.mInternalResultCallback : null;
    }

    /**
     * Checks only that the device supports the HCE feature. A missing feature throws
     * HCE_FEATURE_NOT_AVAILABLE_ERROR.
     */
    static void checkHceFeature(final Context context)
            throws JustinException {
        // Basic feature check
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            throw new JustinException(JustinErrorCodes.HCE_FEATURE_NOT_AVAILABLE_ERROR); //this device is not capable of HCE communications
        }
    }

    /**
     * Creates or updates the singleton {@link JustinHceBase} instance.
     * Based on the passed {@code callback}, it operates in one of two modes:
     * <ul>
     *     <li>
     *         If {@code callback} is an instance of {@link IJustinHceResultCallbacks}, then
     *         we operate in Minimal HCE Mode, see {@link JustinHce}.
     *     </li>
     *     <li>
     *         If {@code callback} is an instance of {@link IJustinHceResultWithMobileKeyUpdatedCallbacks},
     *         then we operate in Advanced HCE Mode, see {@link JustinHceAdvanced}.
     *     </li>
     * </ul>
     *
     *
     * @param keyRetriever The {@link MobileKey} retriever.
     * @param callback The result callbacks.
     */
    static void createOrUpdateInstance(final IJustinHceMobileKeyRetriever keyRetriever,
                                       final IJustinHceResultBaseCallbacks callback,
                                       final boolean isUnlockRequired) {
        // Double-checked locking works here only because instance is volatile. The first call, and
        // any call that switches mode, picks the class, Advanced or minimal, based on the callback type.
        if (instance == null || (instance instanceof JustinHceAdvanced) != (callback instanceof IJustinHceResultWithMobileKeyUpdatedCallbacks)) {
            synchronized (JustinHceBase.class) {
                if (instance == null || (instance instanceof JustinHceAdvanced) != (callback instanceof IJustinHceResultWithMobileKeyUpdatedCallbacks)) {
                    if (callback instanceof IJustinHceResultWithMobileKeyUpdatedCallbacks) {
                        instance = new JustinHceAdvanced(keyRetriever, callback);
                    } else {
                        instance = new JustinHce(keyRetriever, callback);
                    }
                }
            }
        } else {
            // Instance already exists: re-set the user APIs.
            instance.setUserApi(keyRetriever, callback);
        }
        // Written on every call, whether the instance is new or reused.
        JustinHceBase.isUnlockRequired = isUnlockRequired;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setPreferredService(@NonNull final Activity activity) {
        try {
            // activity is checked despite @NonNull, because callers may still pass null. Older API
            // levels return without doing anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || activity == null) {
                return;
            }

            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
            if (nfcAdapter == null || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return;
            }

            final CardEmulation cardEmulation = CardEmulation.getInstance(nfcAdapter);
            // Foreground preference is supported only for CATEGORY_OTHER. Without it the setup is
            // skipped, and the system keeps choosing the service.
            final boolean allowsForegroundPreference = cardEmulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER);

            final Application application = activity.getApplication();
            if (application == null || !allowsForegroundPreference) {
                return;
            }

            // The preference is set on resume and removed on pause, so it holds only while an
            // activity is in front. Errors are logged rather than thrown, so lifecycle calls never
            // fail.
            final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    logger.debug("setPreferredService onActivityResumed");
                    try {
                        cardEmulation.setPreferredService(activity, new ComponentName(activity, JustinHceService.class));
                    }
                    catch (Exception e) {
                        logger.debug("setPreferredService failed", e);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    logger.debug("setPreferredService onActivityPaused");
                    try {
                        cardEmulation.unsetPreferredService(activity);
                    }
                    catch (Exception e) {
                        logger.debug("unsetPreferredService failed", e);
                    }
                }
            };

            // Unregister runs before register. The whole method swallows exceptions, so setup
            // problems show up only in the debug log.
            ActivityCallbacks.unregister(application, preferredServiceCallbacks);
            ActivityCallbacks.register(application, lifecycleCallbacks);
            preferredServiceCallbacks = lifecycleCallbacks;
        }
        catch (Exception ex) {
            logger.debug("setPreferredService(Activity) failed", ex);
        }
    }

    /**
     * Sets both Key Retriever and Event Manager. This method is invoked when the
     * class is instantiated.
     *
     * @param hceMobileKeyRetriever the Mobile key retriever.
     * @param hceResultCallbacks    the event manager.
     */
    void setUserApi(final IJustinHceMobileKeyRetriever hceMobileKeyRetriever,
                    final IJustinHceResultBaseCallbacks hceResultCallbacks) {
        // Wrap your listeners and retrievers
        mKeyRetriever = hceMobileKeyRetriever;
        mResultCallback = hceResultCallbacks;

        // The internal wrappers are the same final objects on every call. Only the user-supplied
        // retriever and callback change.
        mInternalKeyRetriever = internalMobileKeyRetriever;
        mInternalResultCallback = internalResultWithMobileKeyUpdatedCallback;
    }
}
