package com.oblevex.justinmobile.obscured;

/**
 * A length that is either absolute or a min..max range; a max of -1 means no upper bound.
 */
public class LengthRange {

    private final int minLength;
    private final int maxLength;
    private final boolean absolute;

    public LengthRange(final int absoluteLength) {
        this.minLength = absoluteLength;
        this.maxLength = absoluteLength;
        this.absolute = true;
    }

    public LengthRange(final int minLength, final int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.absolute = false;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public int getAbsoluteLength() {
        return minLength;
    }
}
