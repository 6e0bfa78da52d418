/*
 * Splits decoded access-key bytes into version, image and authentication values using TLV tags 0,
 * 1 and 2. parseTlv walks the TLV list from TlvReader, records each recognised tag in a
 * SparseArray, converts its value to hex, and stops once all three tags have been seen. Entries
 * with other tags are skipped.
 */
package com.oblevex.justinmobile.sdk.model.helpers;

import android.util.SparseArray;

import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Tlv;
import com.oblevex.justinmobile.obscured.TlvReader;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

public class SaltoAccessKeyTransformer {

    /**
     * Tlv Tags
     */
    public static int BLE_VERSION_TLV_IDENTIFIER_U = 0;
    public static  int IMAGE_TLV_IDENTIFIER_U = 1;
    public static int AUTH_TLV_IDENTIFIER_U = 2;

    static public Triple<String, String, String> parseTlv(byte[] salto_key) {
        List<Tlv> tlv = new TlvReader().parse(salto_key);

        SparseArray<byte[]> tlv_content = new SparseArray<>();
        String ble_version = null;
        String image = null;
        String auth = null;

        // The loop stops as soon as all three tags are recorded, so with tags 0,0,1,2 the second 0
        // value wins, while with tags 0,1,2,0 the trailing 0 is never read.
        for (int i = 0; i < tlv.size() && !hasAllTlvs(tlv_content); i++) {
            Tlv curr = tlv.get(i);
            if (curr.getTag() == BLE_VERSION_TLV_IDENTIFIER_U) {
                tlv_content.put(BLE_VERSION_TLV_IDENTIFIER_U, curr.getValue());
                ble_version = ByteUtils.toHex(curr.getValue());
            } else if (curr.getTag() == IMAGE_TLV_IDENTIFIER_U) {
                tlv_content.put(IMAGE_TLV_IDENTIFIER_U, curr.getValue());
                image = ByteUtils.toHex(curr.getValue());
            } else if (curr.getTag() == AUTH_TLV_IDENTIFIER_U) {
                tlv_content.put(AUTH_TLV_IDENTIFIER_U, curr.getValue());
                auth = ByteUtils.toHex(curr.getValue());
            }
        }

        // A tag that never appears leaves its slot null in the returned triple.
        return Triple.of(ble_version, image, auth);
    }

    /**
     * Checks presence only; the stored byte arrays are not read here, and the map just tracks
     * which tags were seen.
     */
    private static boolean hasAllTlvs(SparseArray<byte[]> toFind) {
        return (toFind.indexOfKey(BLE_VERSION_TLV_IDENTIFIER_U) >= 0
                && toFind.indexOfKey(IMAGE_TLV_IDENTIFIER_U) >= 0
                && toFind.indexOfKey(AUTH_TLV_IDENTIFIER_U) >= 0);
    }

}
