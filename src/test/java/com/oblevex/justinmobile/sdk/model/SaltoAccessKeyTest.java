/*
 * Tests SaltoAccessKey, which is built from hex without throwing and exposes tags 0, 1 and 2,
 * along with its validity and equality.
 */
package com.oblevex.justinmobile.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.oblevex.justinmobile.obscured.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoAccessKeyTest {

    static final String AUTH = "00112233445566778899AABBCCDDEEFF";
    static final String KEY = "00020100" + "0103AABBCC" + "0210" + AUTH;

    @Test
    public void parsesTheThreeTags() {
        SaltoAccessKey key = new SaltoAccessKey(KEY);
        assertTrue(key.isValid());
        assertEquals("0100", key.getSupportedBLEVersion());
        // The expected image is four bytes, 02 ahead of the three-byte tag 01 value AABBCC.
        assertArrayEquals(HexUtils.hexToBytes("02AABBCC"), key.getImage());
        assertArrayEquals(HexUtils.hexToBytes(AUTH), key.getAuthentication());
    }

    @Test
    public void invalidWithoutAFullAuthenticationOrImage() {
        // Length 0F gives 15 authentication bytes instead of 16; the next key has no tag 01.
        assertFalse(new SaltoAccessKey("00020100" + "0103AABBCC" + "020F" + AUTH.substring(2)).isValid());
        assertFalse(new SaltoAccessKey("00020100" + "0210" + AUTH).isValid());
    }

    @Test
    public void equalityComparesTheThreeTagsOnly() {
        SaltoAccessKey key = new SaltoAccessKey(KEY);
        // Lower-case hex and an extra tag 05 still compare equal; changing the version to 0200
        // does not.
        SaltoAccessKey withOtherTag = new SaltoAccessKey(KEY.toLowerCase() + "0501FF");
        assertEquals(key, withOtherTag);
        assertEquals(key.hashCode(), withOtherTag.hashCode());
        assertNotEquals(key, new SaltoAccessKey("00020200" + "0103AABBCC" + "0210" + AUTH));
    }
}
