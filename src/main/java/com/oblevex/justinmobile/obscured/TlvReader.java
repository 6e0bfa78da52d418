/*
 * parse only forwards to the inherited decode and returns its list unchanged.
 */
package com.oblevex.justinmobile.obscured;

import java.util.List;

/**
 * {@link TlvCodec} under the name the access-key transformer uses.
 */
public class TlvReader extends TlvCodec {

    public List<Tlv> parse(byte[] data) {
        return decode(data);
    }
}
