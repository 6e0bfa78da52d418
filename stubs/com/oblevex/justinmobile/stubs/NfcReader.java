package com.oblevex.justinmobile.stubs;

import android.nfc.cardemulation.HostApduService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for an NFC lock reader (a device). It speaks the reader's side of the tap to a phone's
 * HostApduService: SELECT of the stack 0100 AID, ISO 7816 chaining of long packets (10 C2) and
 * GET RESPONSE for long answers, a plain OPEN with the installation id, the secure session
 * (AES-128/CBC, CRC_A, ISO 9797-1 padding, mutual authentication with RndA/RndB rotated right),
 * an encrypted read of the key's tag 01 and an encrypted write of the result and audit into tag
 * 0B, then the field goes off. It knows only the key it was given: when the phone answers under
 * another key, the check fails and it ends the session with an SSP error packet.
 */
public class NfcReader {
    /** The AID in the phone's aid-filter; its last two bytes announce stack 0100. */
    public static final byte[] AID_0100 = {(byte) 0xF0, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0x01, 0x00};
    private static final int FRAME = 40;   // data bytes per APDU; longer packets are chained
    private static final int LE = 0x20;    // answer bytes asked per APDU; the rest comes by GET RESPONSE
    private static final byte TAG_IMAGE = 0x01, TAG_AUDIT = 0x0B;

    private final HostApduService phone;
    private final byte[] aid;
    private final byte[] installationId;
    private final byte[] sessionKey;
    private final SecureRandom random = new SecureRandom();
    private byte[] key;
    private byte[] iv;
    private byte[] statusWord;
    private byte[] image;

    public NfcReader(HostApduService phone, byte[] aid, byte[] installationId, byte[] sessionKey) {
        this.phone = phone;
        this.aid = aid;
        this.installationId = installationId;
        this.sessionKey = sessionKey;
    }

    /** The status word of the last answer. */
    public byte[] statusWord() {
        return statusWord;
    }

    /** The key's tag 01 as read in the session. */
    public byte[] image() {
        return image;
    }

    /** One tap that writes {@code status}; true when every answer checked out. The field goes off at the end. */
    public boolean tap(int status) {
        key = sessionKey.clone();
        iv = new byte[16];
        image = null;
        try {
            return session((byte) status);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            // Here the reader itself calls onDeactivated after every tap, even when the session
            // threw; on a device Android calls it when the field is lost or another AID is
            // selected.
            phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    private boolean session(byte status) throws GeneralSecurityException {
        exchange(cat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid));
        if (!ok()) return false;
        byte[] open = send(cat(new byte[]{0x00, 0x00}, installationId));
        if (!Arrays.equals(open, new byte[]{0x00, 0x00})) return false;
        byte[] step1 = unseal(send(new byte[]{0x01, 0x01}), 0x03);
        if (step1 == null || step1.length != 17 || step1[0] != 0x01) return fail();
        byte[] rndB = Arrays.copyOfRange(step1, 1, 17);
        byte[] rndA = new byte[16];
        random.nextBytes(rndA);
        byte[] step2 = unseal(send(seal(0x03, cat(new byte[]{0x02}, rndA, rotateRight(rndB)))), 0x03);
        if (step2 == null || step2[0] != 0x02 || !Arrays.equals(Arrays.copyOfRange(step2, 1, step2.length), rotateRight(rndA))) return fail();
        key = cat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4), Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16));
        byte[] read = unseal(send(seal(0x02, new byte[]{0x02, TAG_IMAGE})), 0x02);
        if (read == null || read.length < 2 || read[0] != 0x00) return fail();
        image = Arrays.copyOfRange(read, 1, read.length);
        byte[] written = unseal(send(seal(0x02, cat(new byte[]{0x03, TAG_AUDIT, status}, audit(status, rndA)))), 0x02);
        return Arrays.equals(written, new byte[]{0x00});
    }

    /** The audit: record 02 = installation id, time, status (13 bytes); record 01 = this session's RndA. */
    private byte[] audit(byte status, byte[] rndA) {
        byte[] who = ByteBuffer.allocate(13).put(installationId).putInt((int) (System.currentTimeMillis() / 1000)).put(status).array();
        return cat(new byte[]{0x02, 13}, who, new byte[]{0x01, 16}, rndA);
    }

    /** An answer that does not check out ends the session with a plain SSP error control packet. */
    private boolean fail() {
        if (ok()) send(new byte[]{0x01, 0x00});
        return false;
    }

    private boolean ok() {
        return statusWord[0] == (byte) 0x90 && statusWord[1] == 0x00;
    }

    private byte[] exchange(byte[] apdu) {
        byte[] answer = phone.processCommandApdu(apdu, null);
        statusWord = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return Arrays.copyOf(answer, answer.length - 2);
    }

    /** Sends one SSP packet (chained when long) and gathers the whole answer; null on an error status. */
    private byte[] send(byte[] packet) {
        int at = 0;
        for (; packet.length - at > FRAME; at += FRAME) {
            exchange(cat(new byte[]{0x10, (byte) 0xC2, 0x00, 0x00, (byte) FRAME}, Arrays.copyOfRange(packet, at, at + FRAME)));
            if (!ok()) return null;
        }
        byte[] last = Arrays.copyOfRange(packet, at, packet.length);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.writeBytes(exchange(cat(new byte[]{0x00, 0x01, 0x00, 0x00, (byte) last.length}, last, new byte[]{(byte) LE})));
        while (statusWord[0] == 0x61) {
            answer.writeBytes(exchange(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) LE}));
        }
        return ok() ? answer.toByteArray() : null;
    }

    private byte[] seal(int flag, byte[] body) throws GeneralSecurityException {
        byte[] plain = cat(body, crc(body), new byte[]{(byte) 0x80});
        byte[] out = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        iv = Arrays.copyOfRange(out, out.length - 16, out.length);
        return cat(new byte[]{(byte) flag}, out);
    }

    /** Decrypts and checks one packet; null when the flag, the length, the padding or the CRC is wrong. */
    private byte[] unseal(byte[] packet, int flag) throws GeneralSecurityException {
        if (packet == null || packet.length < 17 || packet[0] != flag || (packet.length - 1) % 16 != 0) return null;
        byte[] plain = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(packet, 1, packet.length));
        iv = Arrays.copyOfRange(packet, packet.length - 16, packet.length);
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0) end--;
        if (plain[end] != (byte) 0x80 || end < 3) return null;
        byte[] body = Arrays.copyOf(plain, end - 2);
        return Arrays.equals(crc(body), Arrays.copyOfRange(plain, end - 2, end)) ? body : null;
    }

    private byte[] aes(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** CRC-16 of ISO/IEC 14443-3 type A (reflected 0x8408, start 0x6363), low byte first. */
    private static byte[] crc(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }

    private static byte[] rotateRight(byte[] x) {
        byte[] r = new byte[x.length];
        r[0] = x[x.length - 1];
        System.arraycopy(x, 0, r, 1, x.length - 1);
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
