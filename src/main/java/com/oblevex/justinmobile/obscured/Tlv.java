/*
 * Holds a tag's class, encoding, number and value, and getTag and getTagNumber return the same
 * number. The value array is kept and handed out as given, not copied, so a change made through
 * either side shows in the other.
 */
package com.oblevex.justinmobile.obscured;

/**
 * One BER-TLV item, as {@link TlvCodec} reads and writes it.
 */
public class Tlv {

    private final TagClass tagClass;
    private final Encoding encoding;
    private final long tagNumber;
    private final byte[] value;

    public Tlv(TagClass tagClass, Encoding encoding, long tagNumber, byte[] value) {
        this.tagClass = tagClass;
        this.encoding = encoding;
        this.tagNumber = tagNumber;
        this.value = value;
    }

    public TagClass getTagClass() {
        return tagClass;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public long getTagNumber() {
        return tagNumber;
    }

    public long getTag() {
        return tagNumber;
    }

    public byte[] getValue() {
        return value;
    }
}
