/*
 * Wraps bytes in BaseBytes, built from nothing, a single byte, an array, a hex string, or a byte
 * placed before an array.
 */
package com.oblevex.justinmobile.obscured;

public class ByteData extends BaseBytes {

    public ByteData() {
        super();
    }

    public ByteData(byte b) {
        super(new byte[]{b});
    }

    public ByteData(byte[] data) {
        super(data);
    }

    public ByteData(byte b, byte[] data) {
        super(ByteUtils.prepend(b, data));
    }

    public ByteData(byte[] data, byte b) {
        // Either argument order puts the single byte first.
        this(b, data);
    }

    public ByteData(String data) {
        this(HexUtils.hexToBytes(data));
    }

}
