/*
 * Gives the numbered TagIdentifier constants the key model's names. Each alias is the same array
 * object as the constant it names, so several names share one tag.
 */
package com.oblevex.justinmobile.obscured;

/**
 * A mobile key's tag id: a {@link TagIdentifier} (equal to one with the same bytes) with the key
 * model's names for the tags. Tags A, B and C are the mandatory version, image and authentication;
 * D holds a general purpose tag; E, F and G are hidden. The result of an opening is written to the
 * audit tag.
 */
public class TagId extends TagIdentifier {

    public static final byte[] TAG_A = TAG_0;
    public static final byte[] TAG_B = TAG_1;
    public static final byte[] TAG_C = TAG_2;
    public static final byte[] TAG_D = TAG_3;
    public static final byte[] TAG_E = TAG_10;
    public static final byte[] TAG_F = TAG_11;
    public static final byte[] TAG_G = TAG_16;

    public static final byte[] IDD_AND_AT_TAG = TAG_B;
    public static final byte[] SIGNED_RANDOM_TAG = TAG_C;
    /**
     * SESSION_KEY and SIGNED_RANDOM_TAG both name TAG_C, so code using either reads or writes the
     * same tag.
     */
    public static final byte[] SESSION_KEY = TAG_C;
    public static final byte[] AUDIT = TAG_F;
    /**
     * LEGACY_AUDIT is TAG_E, a separate tag from AUDIT, which RESULT_TAG and RESULT_AUDIT also
     * name.
     */
    public static final byte[] LEGACY_AUDIT = TAG_E;
    public static final byte[] RESULT_TAG = AUDIT;
    public static final byte[] RESULT_AUDIT = AUDIT;

    public TagId(final byte[] bytes) {
        super(bytes);
    }
}
