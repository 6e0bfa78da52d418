/*
 * Adapts a SaltoAccessKey to the engine. startLockOpening checks the key, converts it into a
 * MobileKey built from three encoded tags, and starts the engine's opening with an adapter that
 * relays each engine callback and rewraps failures as SaltoException with the same code. Errors
 * raised before the engine starts are not thrown to the caller. They are posted to the callback
 * through the main-looper Handler, so every outcome arrives through the callback.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;
import android.os.Handler;

import com.oblevex.justinmobile.obscured.HexUtils;
import com.oblevex.justinmobile.obscured.KeyTag;
import com.oblevex.justinmobile.obscured.TagCodec;
import com.oblevex.justinmobile.obscured.TagId;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a lock with a SaltoAccessKey on the 2.1.0 BLE engine of JustinBle. Engine errors reach the
 * callback as SaltoException with the same code.
 */
public class MasterDeviceManagerApi implements IMasterDeviceManagerApi {

    private final JustinBle justinBle;
    /**
     * Bound to the context's main looper in the constructor, and used only to deliver the early
     * failure of startLockOpening.
     */
    private final Handler mainHandler;

    /**
     * @throws SaltoException when the engine cannot be built (404 without the Bluetooth permissions)
     */
    public MasterDeviceManagerApi(Context context) throws SaltoException {
        mainHandler = new Handler(context.getMainLooper());
        try {
            // A JustinException here, such as the permission failure, leaves the object unbuilt
            // and surfaces as a SaltoException with the same code.
            justinBle = JustinBle.getInstance(context);
        } catch (JustinException e) {
            throw new SaltoException(e.getErrorCode());
        }
    }

    @Override
    public void startLockOpening(SaltoAccessKey saltoAccessKey, final IMasterDeviceManagerResultAndDiscoverCallback callback) {
        try {
            // The engine's own key check, made on the SaltoAccessKey before it is converted.
            if (!saltoAccessKey.isValid()) {
                throw new JustinException(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR);
            }
            // Each engine callback goes to the matching method of the caller's callback; only
            // onFailure changes type, from JustinException to SaltoException with the same code.
            justinBle.startLockOpening(toMobileKey(saltoAccessKey), new IJustinBleResultAndDiscoverCallback() {
                @Override
                public void onPeripheralFound() {
                    callback.onPeripheralFound();
                }

                @Override
                public void onSuccess(int status) {
                    callback.onSuccess(status);
                }

                @Override
                public void onFailure(JustinException justinException) {
                    callback.onFailure(new SaltoException(justinException.getErrorCode()));
                }
            });
        } catch (final JustinException e) {
            // Posting to the main looper means the callback never runs inside this call's own
            // stack, whether the key was invalid or its conversion failed.
            mainHandler.post(() -> callback.onFailure(new SaltoException(e.getErrorCode())));
        }
    }

    /**
     * The 0100 exchange writes 02 || IDD_AND_AT value (= getImage()) and encrypts the lock's nonce
     * under the SIGNED_RANDOM value (= getAuthentication()); the BLE version fills the first fixed
     * tag.
     */
    private static MobileKey toMobileKey(SaltoAccessKey key) throws JustinException {
        // For an image of n bytes the stored value has n - 1. The first byte is dropped because
        // the exchange writes 02 in front again. An empty image makes copyOfRange throw
        // IllegalArgumentException.
        byte[] image = key.getImage();
        Map<TagId, KeyTag> tags = new HashMap<>();
        // TAG_A is the version tag; HexUtils turns the BLE version string into its bytes.
        putFixedTag(tags, TagId.TAG_A, HexUtils.hexToBytes(key.getSupportedBLEVersion()));
        putFixedTag(tags, TagId.IDD_AND_AT_TAG, Arrays.copyOfRange(image, 1, image.length));
        putFixedTag(tags, TagId.SIGNED_RANDOM_TAG, key.getAuthentication());
        return new MobileKey(TagCodec.encodeTags(tags));
    }

    private static void putFixedTag(Map<TagId, KeyTag> tags, byte[] id, byte[] value) {
        // A new TagId per call works as a map key because TagId equals by bytes, so putting the
        // same id twice keeps only the later value.
        TagId tagId = new TagId(id);
        tags.put(tagId, new KeyTag(tagId, value, new ArrayList<>(), true));
    }
}
