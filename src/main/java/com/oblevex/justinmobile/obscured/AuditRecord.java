/*
 * Fixes class and encoding to universal primitive, so an audit record carries only a tag number
 * and a value.
 */
package com.oblevex.justinmobile.obscured;

/**
 * One TLV record of the key and audit data: a universal, primitive {@link Tlv}.
 */
public class AuditRecord extends Tlv {

    public AuditRecord(long tag, byte[] value) {
        super(TagClass.Universal, Encoding.Primitive, tag, value);
    }

    public int getLength() {
        // The byte count of the value alone, not of the encoded TLV with its tag and length bytes.
        return getValue().length;
    }
}
