/*
 * Holds one file read from or written to a tag: its TagIdentifier, raw data bytes, access flags
 * and whether it came from a legacy tag. Two instances are equal when their identifier references
 * are identical and their data, flags and legacy flag match. toString gives a readable identifier,
 * data and flags form.
 */
package com.oblevex.justinmobile.obscured;

import java.util.Arrays;
import java.util.List;

public class CardFile {

    public enum AccessFlag {
        /**
         * Each value is a different single bit, so any set of flags fits in one byte without
         * overlap.
         */
        WRITE_WITHOUT_SECURITY((byte) 0x20),
        READ_WITHOUT_SECURITY((byte) 0x10),
        WRITABLE((byte) 0x08),
        READABLE((byte) 0x04),
        REMOVE_IF_ABSENT((byte) 0x02),
        OVERWRITE_IF_PRESENT((byte) 0x01);
        public byte value;

        private AccessFlag(final byte v) {
            value = v;
        }
    }

    private TagIdentifier identifier;
    private byte[] data;
    private List<AccessFlag> flags;
    private boolean legacy;

    public CardFile(final TagIdentifier identifier, final byte[] data, final List<AccessFlag> flags, final boolean isLegacyTag) {
        this.identifier = identifier;
        this.data = data;
        this.flags = flags;
        this.legacy = isLegacyTag;
    }

    public TagIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        // Returns the stored array itself, so changes made through it show up in this object.
        return data;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    public String getDataHex() {
        return ByteUtils.toHex(data);
    }

    public List<AccessFlag> getFlags() {
        return flags;
    }

    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null)
            return false;

        if (!(other instanceof CardFile))
            return false;

        final CardFile otherCF = (CardFile) other;

        if (this.identifier != otherCF.getIdentifier())
            return false;

        if (!Arrays.equals(this.data, otherCF.getData()))
            return false;

        // A null flag list is equal only to another null list; two non-null lists are compared
        // with ListUtils.equal.
        if (this.flags == null && otherCF.getFlags() != null
                || this.flags != null && otherCF.getFlags() == null
                || this.flags != null && otherCF.getFlags() != null && !ListUtils.equal(this.flags, otherCF.getFlags()))
            return false;

        if (this.legacy != otherCF.isLegacy())
            return false;

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(identifier.toString()+"-"+(data==null?"":ByteUtils.toHex(data)));
        // A null flag list is treated as empty, so the text then ends right after the data hex.
        // With flags [READABLE, WRITABLE] the text ends with " (READABLE) (WRITABLE)". The
        // identifier must not be null here.
        for(AccessFlag f: flags != null ? flags : Arrays.<AccessFlag>asList()) {
            sb.append(" (").append(f.name()).append(")");
        }
        return sb.toString();
    }
}
