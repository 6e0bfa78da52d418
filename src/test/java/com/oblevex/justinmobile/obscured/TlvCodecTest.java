/*
 * Round-trips tag-length-value records through TlvCodec, using the BER layout of X.690 for class,
 * constructed bit, tag number and length. Short-form and multi-byte tags and lengths are both
 * covered, and a value shorter than its stated length must be rejected.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TlvCodecTest {

    @Test
    public void shortTagRoundTrip() {
        // 0x0B has class bits 00 (universal) and the constructed bit clear, so its tag is 11. It
        // is followed by length 01 and the single value byte 02.
        byte[] blob = HexUtils.hexToBytes("0B0102");
        Tlv tlv = new TlvCodec().decode(blob).get(0);
        assertEquals(11, tlv.getTagNumber());
        assertEquals(TagClass.Universal, tlv.getTagClass());
        assertEquals(Encoding.Primitive, tlv.getEncoding());
        assertArrayEquals(blob, new TlvCodec().encode(Arrays.asList(tlv)));
    }

    @Test
    public void longTagAndLengthRoundTrip() {
        byte[] value = new byte[300];
        value[299] = 7;
        Tlv tlv = new Tlv(TagClass.ContextSpecific, Encoding.Constructed, 200, value);
        byte[] blob = new TlvCodec().encode(Arrays.asList(tlv, new Tlv(TagClass.Private, Encoding.Primitive, 0, new byte[0])));
        // 0xBF is 0x80 (context-specific) plus 0x20 (constructed) plus 0x1F (tag continues in
        // further bytes). Tag 200 is 1*128+72, which gives 0x81 then 0x48. Length 300 is 0x012C,
        // which needs two bytes, so 0x82 comes first and then 01 2C.
        assertEquals("BF8148" + "82012C", ByteUtils.toHex(Arrays.copyOf(blob, 6)));
        List<Tlv> back = new TlvCodec().decode(blob);
        assertEquals(2, back.size());
        assertEquals(200, back.get(0).getTagNumber());
        assertEquals(TagClass.ContextSpecific, back.get(0).getTagClass());
        assertEquals(Encoding.Constructed, back.get(0).getEncoding());
        assertArrayEquals(value, back.get(0).getValue());
        assertEquals(TagClass.Private, back.get(1).getTagClass());
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedValueThrows() {
        // The tag is 00 and the stated length is 5, but only one value byte follows.
        new TlvCodec().decode(HexUtils.hexToBytes("0005AA"));
    }
}
