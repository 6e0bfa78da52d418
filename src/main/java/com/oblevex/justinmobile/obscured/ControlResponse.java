/*
 * Parses a control response whose first byte is a status and whose remaining bytes are TLV
 * records. It keeps the values of tags 0x01 and 0x02 so that combineTagValues can join them, and
 * setStatus can later replace the status.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import java.util.List;

public class ControlResponse {
    private byte[] rawBytes;
    private byte[] firstTagValue;
    private byte[] secondTagValue;

    public static final byte VALUE_ZERO = 0x00;
    public static final byte VALUE_ONE = 0x01;
    public static final byte VALUE_TWO = 0x02;

    private Byte status;

    /**
     * Null or empty input leaves every field null. With fewer than four bytes only the status is
     * kept and rawBytes becomes {status, 0x00}; for example, {0x05} gives {0x05, 0x00}. Longer
     * input is stored as given, and a later record with tag 0x01 or 0x02 replaces an earlier one.
     */
    public ControlResponse(@NonNull byte[] rawBytes) {
        if (rawBytes == null || rawBytes.length == 0) {
            return;
        }

        if (rawBytes.length < 4) {
            status = rawBytes[0];
            this.rawBytes = new byte[]{rawBytes[0], 0x00};
        } else {
            this.rawBytes = rawBytes;
            status = rawBytes[0];
            byte[] tlvBytes = new byte[rawBytes.length - 1];
            System.arraycopy(rawBytes, 1, tlvBytes, 0, tlvBytes.length);
            List<AuditRecord> records = new AuditEncoder().decode(tlvBytes);

            for (AuditRecord record : records) {
                if (record.getTag() == 0x01)
                    firstTagValue = record.getValue();
                else if (record.getTag() == 0x02)
                    secondTagValue = record.getValue();
            }
        }
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public byte[] combineTagValues() {
        if (secondTagValue == null || firstTagValue == null) {
            return null;
        }
        // The tag 0x02 value comes first, then the tag 0x01 value.
        return ByteUtils.concat(secondTagValue, firstTagValue);
    }

    /**
     * Set the control response status.
     * @param status The status
     */
    public void setStatus(byte status) {
        this.status = status;
    }

    /**
     * Get the response status.
     * @return The status
     */
    public Byte getStatus() {
        return status;
    }
}
