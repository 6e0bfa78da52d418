/*
 * getBits is just the ordinal, so reordering the constants changes each class's bits.
 */
package com.oblevex.justinmobile.obscured;

/**
 * The class of a BER-TLV tag; its bits are 0 to 3 in this order.
 */
public enum TagClass {
    Universal, Application, ContextSpecific, Private;

    public int getBits() {
        return ordinal();
    }
}
