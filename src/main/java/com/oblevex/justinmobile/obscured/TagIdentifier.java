/*
 * Wraps a tag identifier byte array with value equality, a matching hash code, numeric ordering
 * and hex display. The TAG_ constants are single-byte identifiers, and equal arrays always produce
 * equal hash codes.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import java.util.Arrays;

public class TagIdentifier implements Comparable<TagIdentifier> {

    public static final byte[] TAG_0 = new byte[]{0x00};
    public static final byte[] TAG_1 = new byte[]{0x01};
    public static final byte[] TAG_2 = new byte[]{0x02};
    public static final byte[] TAG_3 = new byte[]{0x03};
    @Deprecated
    public static final byte[] TAG_10 = new byte[]{0x0A};
    public static final byte[] TAG_11 = new byte[]{0x0B};
    public static final byte[] TAG_16 = new byte[]{0x10};

    public byte[] bytes;

    public TagIdentifier(final byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null)
            return false;

        if (!(other instanceof TagIdentifier))
            return false;

        final TagIdentifier otherTag = (TagIdentifier) other;

        if (!Arrays.equals(this.bytes, otherTag.bytes))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int hashcode = 1;
        // Bytes are signed and the array must not be null here; for example, {0x01, 0x02} gives (1
        // * 17 + 1) * 17 + 2 = 308.
        for (byte b : bytes) {
            hashcode = hashcode * 17 + b;
        }
        return hashcode;
    }

    @Override
    public int compareTo(@NonNull final TagIdentifier another) {
        // Ordering follows the long value that ByteUtils.toLong gives each array.
        final long id1 = ByteUtils.toLong(this.bytes);
        final long id2 = ByteUtils.toLong(another.bytes);
        return (id1 < id2 ? -1 : (id1 == id2 ? 0 : 1));
    }

    @Override
    public String toString() {
        // A null array is shown as an empty string.
        return bytes == null ? "" : ByteUtils.toHex(bytes);
    }
}
