package com.oblevex.justinmobile.obscured;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One AD structure of an advertisement: [length][type][length - 1 data bytes].
 */
public class ScanRecordParser {

    private final int type;
    private final byte[] data;

    private ScanRecordParser(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Splits a raw advertisement, stopping at a zero length or at the end of the record.
     */
    public static List<ScanRecordParser> parse(byte[] scanRecord) {
        List<ScanRecordParser> records = new ArrayList<>();
        int at = 0;
        while (scanRecord != null && at < scanRecord.length) {
            int length = scanRecord[at] & 0xFF;
            if (length == 0 || at + 1 + length > scanRecord.length) {
                break;
            }
            records.add(new ScanRecordParser(scanRecord[at + 1] & 0xFF, Arrays.copyOfRange(scanRecord, at + 2, at + 1 + length)));
            at += 1 + length;
        }
        return records;
    }

    public int getType() {
        return type;
    }

    /**
     * Service UUID lists (AD 0x02 to 0x07) travel least significant byte first: they are returned
     * in the order the UUID is written.
     */
    public static byte[] getData(ScanRecordParser record) {
        byte[] data = record.data.clone();
        if (record.type >= 0x02 && record.type <= 0x07) {
            ByteArrays.reverse(data);
        }
        return data;
    }

    /**
     * The first data byte as a signed value, as the TX power level (AD 0x0A) is sent.
     */
    public static int getDataAsInt(ScanRecordParser record) {
        return record.data[0];
    }

    /**
     * The AD structures keyed by AD type (a later structure of a type replaces an earlier one).
     */
    public static SparseArray<ScanRecordParser> parseByType(byte[] scanRecord) {
        SparseArray<ScanRecordParser> byType = new SparseArray<>();
        for (ScanRecordParser record : parse(scanRecord)) {
            byType.put(record.type, record);
        }
        return byType;
    }

    /**
     * The TX power level (AD 0x0A) in dBm.
     */
    public static int getTxPower(ScanRecordParser record) {
        return getDataAsInt(record);
    }

    /**
     * The service UUID of a 128-bit UUID list (AD 0x07) in the order it is written.
     */
    public static byte[] getUuidBytes(ScanRecordParser record) {
        return getData(record);
    }

    /**
     * Null when the data is too short to hold a company id and flags.
     */
    public static ManufacturerData parseManufacturerData(ScanRecordParser record) {
        return record.data.length < 3 ? null : new ManufacturerData(record.data);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02X:%s", type, ByteUtils.toHexString(data));
    }
}
