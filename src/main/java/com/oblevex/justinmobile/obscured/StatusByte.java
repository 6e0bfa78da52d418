/*
 * Decodes one status byte into fields, using bit positions as BitUtils numbers them. Bit 0 gives
 * the range, bit 2 the message mode and bits 4 and 5 the Rf3 state; bit 1 is exposed as a plain
 * flag.
 */
package com.oblevex.justinmobile.obscured;

public class StatusByte {

    public enum Range {
        NEAR, REMOTE
    }

    public enum Rf3State {
        RF3_OFF, RF3_INI, RF3_LINK, RF3_LOST
    }

    public enum MessageMode {
        NO_MESSAGES, WITH_MESSAGES
    }

    private final byte status;

    public StatusByte(byte data) {
        this.status = data;
    }

    public Range getRange() {
        if (BitUtils.isBitSet(status, 0)) {
            return Range.REMOTE;
        } else {
            return Range.NEAR;
        }
    }

    public Rf3State getRf3State() {
        Rf3State state;
        // Both bits set gives RF3_LOST, only bit 4 gives RF3_INI and neither gives RF3_OFF. Only
        // bit 5 set falls through to RF3_LINK.
        if (BitUtils.isBitSet(status, 4) && BitUtils.isBitSet(status, 5)) {
            state = Rf3State.RF3_LOST;
        } else if (BitUtils.isBitSet(status, 4) && !BitUtils.isBitSet(status, 5)) {
            state = Rf3State.RF3_INI;
        } else if (!BitUtils.isBitSet(status, 4) && !BitUtils.isBitSet(status, 5)) {
            state = Rf3State.RF3_OFF;
        } else {
            state = Rf3State.RF3_LINK;
        }
        return state;
    }

    public MessageMode getMessageMode() {
        if (BitUtils.isBitSet(status, 2)) {
            return MessageMode.WITH_MESSAGES;
        } else {
            return MessageMode.NO_MESSAGES;
        }
    }

    public boolean isBit1Set() {
        return BitUtils.isBitSet(status, 1);
    }

}
