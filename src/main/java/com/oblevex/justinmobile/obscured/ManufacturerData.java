package com.oblevex.justinmobile.obscured;

/**
 * A lock's manufacturer specific data (AD 0xFF): the company id, least significant byte first,
 * then a flags byte whose bit 0 marks a proximity lock, one that is opened from close by only.
 * Locks announce themselves with company id 0xFFFF, the Bluetooth SIG's id for devices without a
 * company id of their own.
 */
public class ManufacturerData {

    static final int COMPANY_ID = 0xFFFF;
    private static final int PROXIMITY_FLAG = 0x01;

    private final int companyId;
    private final int flags;

    /**
     * @param data at least 3 bytes: company id (2) and flags
     */
    ManufacturerData(byte[] data) {
        companyId = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        flags = data[2] & 0xFF;
    }

    public boolean isValid() {
        return companyId == COMPANY_ID;
    }

    public boolean isProximityWr() {
        return (flags & PROXIMITY_FLAG) != 0;
    }
}
