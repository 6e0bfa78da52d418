package com.oblevex.justinmobile.obscured;

/**
 * Renders the literal text followed by a hex-digit class, with a repeat count taken from the
 * length and each bound shifted by adjustSize. Example: text "9F" with absolute length 4 gives
 * "9F[0-9A-Fa-f]{4}".
 */
public class LengthBoundPattern {

    private static String HEXDIGITCLASS = "[0-9A-Fa-f]";

    // Literal text that precedes the hex quantifier.
    private String text;

    // Expected length, either absolute or a range.
    private LengthRange length;
    private int adjustSize = 0;

    public LengthBoundPattern() {
    }


    public LengthBoundPattern(final String hexText) {
        this.text = hexText;
        this.length = new LengthRange(0);
    }

    public LengthBoundPattern(final String hexText, final int length) {
        this(hexText);
        this.length = new LengthRange(length);
    }

    public LengthBoundPattern(final String hexText, final int minLength, final int maxLength) {
        this(hexText);
        this.length = new LengthRange(minLength, maxLength);
    }

    public LengthBoundPattern(final String hexText, final LengthRange range) {
        this(hexText);
        this.length = range;
    }

    /**
     * An absoluteLength of -1 selects the min/max range instead of a fixed count.
     */
    public LengthBoundPattern(final String hexText, final int minLength, final int maxLength, final int absoluteLength, final int adjustSize) {

        this.text = hexText;
        this.adjustSize = adjustSize;

        if (absoluteLength != -1) {
            this.length = new LengthRange(absoluteLength);
        } else {
            this.length = new LengthRange(minLength, maxLength);
        }

    }

    private String buildQuantifier() {

        StringBuilder builder = new StringBuilder("");

        // Quantifiers
        final int minLength = this.length.getMinLength();
        final int maxLength = this.length.getMaxLength();

        if (this.length.isAbsolute()) {

            // Example: absolute length 4 with adjustSize -4 yields null, so toString emits only
            // the text.
            final int absoluteBinLen = this.length.getAbsoluteLength();

            // No quantifier at all when the adjusted length is not positive.
            if (absoluteBinLen + this.adjustSize <= 0) {
                return null;
            }

            builder.append("{").append(absoluteBinLen + this.adjustSize).append("}");

        } else {

            // A max length of -1 means there is no upper bound.
            if (maxLength == -1 || (minLength + this.adjustSize != maxLength + this.adjustSize)) {

                // Reached when min and max differ or max is -1; adding adjustSize to both sides
                // does not change that comparison. Example: range 4..8 with adjustSize 2 gives
                // {6,10}, and min 2 with max -1 gives {2,}.
                if (minLength + this.adjustSize < 0) {
                    return builder.toString();
                }

                // Only if not equals
                builder.append("{").append(minLength + this.adjustSize).append(",");

                if (maxLength != -1) {
                    builder.append(maxLength + this.adjustSize);
                } // Otherwise unbounded

                builder.append("}");

            } else {

                // Min and max are equal, use a single count.
                if (minLength + this.adjustSize <= 0) {
                    return null;
                }

                builder.append("{").append(minLength + this.adjustSize).append("}");

            }

        }

        return builder.toString();

    }


    public int getAdjustSize() {
        return this.adjustSize;
    }

    public void setAdjustSize(int adjustSize) {
        this.adjustSize = adjustSize;
    }

    public LengthRange getLength() {
        return this.length;
    }

    protected String getText() {
        return this.text;
    }

    protected void setText(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {

        final StringBuilder builder = new StringBuilder();

        builder.append(this.text);

        // buildQuantifier returns null when a single count adjusted by adjustSize is not positive,
        // then only the text is output.
        final String quantifier = this.buildQuantifier();
        if (quantifier != null) {
            // We have a quantifier and a hex pattern
            builder.append(HEXDIGITCLASS).append(quantifier);
        }

        return builder.toString();

    }

}
