/*
 * Two encoding kinds, each mapped to the byte that getContentType returns: Primitive to 0 and
 * Constructed to 1.
 */
package com.oblevex.justinmobile.obscured;

public enum Encoding {
    Primitive((byte) 0x00), Constructed((byte) 0x01);

    private final byte contentType;

    private Encoding(final byte contentType) {
        this.contentType = contentType;
    }

    public byte getContentType() {
        return contentType;
    }
};
