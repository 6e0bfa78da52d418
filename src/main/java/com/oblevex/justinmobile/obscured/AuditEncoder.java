/*
 * Converts between raw TLV bytes and lists of AuditRecord through one TlvCodec. Decoding keeps
 * only each Tlv's tag number and value; encoding passes the records straight to the codec.
 */
package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes {@link AuditRecord}s with the BER-TLV {@link TlvCodec}. Malformed data throws
 * IllegalArgumentException.
 */
public class AuditEncoder {

    private final TlvCodec codec = new TlvCodec();

    public List<AuditRecord> decode(byte[] data) {
        return decode(data, 0);
    }

    public List<AuditRecord> decode(byte[] data, int offset) {
        List<AuditRecord> records = new ArrayList<>();
        // The parsed Tlv's class and encoding are dropped and each record is rebuilt as universal
        // primitive, so a decode and encode round trip can change those bits.
        for (Tlv tlv : codec.decodeFrom(data, offset)) {
            records.add(new AuditRecord(tlv.getTagNumber(), tlv.getValue()));
        }
        return records;
    }

    public byte[] encode(List<AuditRecord> records) {
        // Copying into an ArrayList of Tlv adapts the record list to the type the codec takes,
        // since a List of AuditRecord is not a List of Tlv.
        return codec.encode(new ArrayList<Tlv>(records));
    }
}
