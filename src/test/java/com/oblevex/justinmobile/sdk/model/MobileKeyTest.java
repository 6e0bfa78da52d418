/*
 * Tests MobileKey on TLV hex: a parse-and-build round trip, validity, merging an updated key by
 * the permission byte before each optional tag, and rejection of bad input with
 * INCORRECT_MOBILE_KEY_DATA_ERROR.
 */
package com.oblevex.justinmobile.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevex.justinmobile.obscured.TagIdentifier;
import com.oblevex.justinmobile.sdk.exceptions.JustinErrorCodes;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileKeyTest {

    // Tags 0 (version), 1 (image) and 2 (authentication), then tag 3 holding [permission mask] + one inner TLV.
    static final String MANDATORY = "00020200" + "010411223344" + "021000112233445566778899AABBCCDDEEFF";
    /**
     * Each 03 entry has length 04, a permission byte then one tag: 030402 0501AA is permission 02
     * over tag 05 = AA, and tags 06 and 07 follow with permission 00.
     */
    static final String KEY = MANDATORY + "030402" + "0501AA" + "030400" + "0601BB" + "030400" + "0701CC";

    @Test
    public void parsesAndBuildsTheSameHex() throws JustinException {
        MobileKey key = new MobileKey(KEY);
        assertTrue(key.isValid());
        assertEquals(KEY, key.buildHexData());
        // The hidden result tag is always there for the 3.1.0 sessions.
        assertNotNull(key.getKeyTag(new TagIdentifier(TagIdentifier.TAG_11)));
        // substring(8) drops the version TLV 00 02 02 00 and puts an empty tag 00 in its place, so
        // a key without a version value is not valid.
        assertFalse(new MobileKey("0000" + MANDATORY.substring(8)).isValid());
    }

    @Test
    public void mergeFollowsTagPermissions() throws JustinException {
        String updated = "00020200" + "010411223344" + "0210FFEEDDCCBBAA99887766554433221100"
                + "030400" + "0601B2" + "030401" + "0701C2" + "030404" + "0801DD";
        MobileKey key = new MobileKey(KEY).merge(new MobileKey(updated));
        // 05 may be removed when absent, 06 keeps its value (no overwrite flag), 07 is overwritten,
        // 08 is new, and the mandatory tags follow the updated key.
        assertEquals("00020200" + "010411223344" + "0210FFEEDDCCBBAA99887766554433221100"
                + "030400" + "0601BB" + "030401" + "0701C2" + "030404" + "0801DD", key.buildHexData());
    }

    @Test
    public void refusesInvalidDataWith402() {
        // ZZ is not hex, 0005AA declares five bytes and carries one, 0102AABB is a lone tag 01,
        // and the last is null; every one must throw rather than give an invalid key.
        for (String hex : new String[] {"ZZ", "0102AABB", "0005AA", null}) {
            try {
                new MobileKey(hex);
                fail(hex);
            } catch (JustinException e) {
                assertEquals(JustinErrorCodes.INCORRECT_MOBILE_KEY_DATA_ERROR, e.getErrorCode());
            }
        }
    }
}
