package com.oblevex.justinmobile.obscured;

import java.math.BigInteger;

/**
 * Byte arrays read as big-endian unsigned numbers. The bitwise results keep the input's length.
 */
public class ByteArrays {

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static long toLong(byte[] data) {
        return ByteUtils.toLong(data);
    }

    public static byte[] and(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] & b[i]);
        }
        return result;
    }

    /**
     * The shorter array is aligned to the right of the longer one.
     */
    public static byte[] or(byte[] a, byte[] b) {
        byte[] result = (a.length >= b.length ? a : b).clone();
        byte[] other = a.length >= b.length ? b : a;
        for (int i = 0; i < other.length; i++) {
            result[result.length - other.length + i] |= other[i];
        }
        return result;
    }

    /**
     * Bits shifted past the first byte are dropped.
     */
    public static byte[] shiftLeft(byte[] data, int bits) {
        return fit(new BigInteger(1, data).shiftLeft(bits), data.length);
    }

    public static byte[] shiftRight(byte[] data, int bits) {
        return fit(new BigInteger(1, data).shiftRight(bits), data.length);
    }

    /**
     * Reverses in place.
     */
    public static void reverse(byte[] data) {
        org.apache.commons.lang3.ArrayUtils.reverse(data);
    }

    private static byte[] fit(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] result = new byte[length];
        int n = Math.min(length, raw.length);
        System.arraycopy(raw, raw.length - n, result, length - n, n);
        return result;
    }
}
