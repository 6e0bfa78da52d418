package com.oblevex.justinmobile.obscured;

import java.util.Arrays;

/**
 * Determines the protocol stack version announced in an
 * ISO-7816-4 SELECT AID command.
 */
public class HceStackDispatcher {
    public enum StackVersion {
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String versionHex;
        StackVersion(String version) {
            versionHex = version;
        }

        /**
         * 9000 answers the SELECT for STACK_0100; any other version gets 6F00.
         */
        public byte[] getValue(){
            if(this == STACK_0100)
                return new byte[] { (byte)0x90, (byte)0x00 };

            return new byte[] { (byte)0x6F, (byte)0x00 };
        }
    }

    private Logger logger = LoggerFactory.getLogger(HceStackDispatcher.class);
    private static final byte CLA = 0x00;
    private static final byte INS_SELECT = (byte)0xA4;

    /**
     * Any exception, including one from a null or short array, yields STACK_UNKNOWN instead of
     * propagating.
     */
    public StackVersion detectStack(byte[] data) {
        try {
            return parseSelectAid(data);
        }catch (Exception ex) {
            logger.error("Error determining stack version: " + ex.getLocalizedMessage());
            return StackVersion.STACK_UNKNOWN;
        }
    }

    // Validates a SELECT by AID command; the version is taken from the last two AID bytes
    private StackVersion parseSelectAid(byte[] data) {
        // The accepted form is 00 A4 04 00, then Lc and the AID, exactly Lc+5 bytes with no Le.
        // For example, Lc 7 gives 12 bytes.
        if (data.length < 5)
            throw new RuntimeException("Invalid ISO-7816-4 packet length");

        if (data[0] != CLA)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");

        if (data[1] != INS_SELECT)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");

        if (data[2] != 0x04)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");

        if (data[3] != 0x00)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");

        int lc = data[4] & 0xFF;

        if (lc < 1)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");

        if (data.length != lc + 5)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");

        // With Lc 1, the two bytes are the Lc byte and the only AID byte.
        byte[] aidLast2Bytes = lastTwoBytes(data);
        if (Arrays.equals(aidLast2Bytes, HexUtils.fromHexString(StackVersion.STACK_0100.versionHex))) {
            logger.info("Select stack version is 0100");
            return StackVersion.STACK_0100;
        } else {
            logger.info("Unknown stack version announced: " + ByteUtils.toHexString(aidLast2Bytes));
            return StackVersion.STACK_UNKNOWN;
        }
    }

    private byte[] lastTwoBytes(byte[] data) {
        byte[] aidLast2Bytes = new byte[2];
        System.arraycopy(data, data.length - 2, aidLast2Bytes, 0, 2);
        return aidLast2Bytes;
    }
}
