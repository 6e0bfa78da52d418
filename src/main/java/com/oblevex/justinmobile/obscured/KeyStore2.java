/*
 * Storage contract for mobile keys: list the stored key ids and save a key.
 */
package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.model.MobileKey;

public interface KeyStore2 {

    String[] getKeyIds();

    void saveKey(MobileKey mobileKey);
}
