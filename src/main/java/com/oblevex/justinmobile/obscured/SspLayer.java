/*
 * Runs the session layer over packets from a transport link. processPacket reads the header byte,
 * decrypts and CRC-checks encrypted packets, then sends control packets to handleControl and data
 * packets to handleData, which forwards the payload to transport.processPacket. Opening a session
 * takes step 1 and then step 2, tracked by a state machine that moves from READY to AUTH_STEP_1 to
 * IN_SESSION, and openSessionError returns it to READY. Encryption is AES-CBC without cipher
 * padding over the shared sessionKey and iv, and iv becomes the last cipher block after every
 * decrypt and encrypt, so packets must be handled in exchange order.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Security protocol layer.
 * Classifies the received packets, handles the session control commands and
 * dispatches the data packets to the transport link.
 */
public class SspLayer {
    private Logger log;

    //Variables for state machine.
    private enum SspState implements State {
        /**
         * READY has no session, AUTH_STEP_1 has sent RandomB and waits for step 2, and IN_SESSION
         * accepts encrypted data and SetKeyValue.
         */
        READY,
        AUTH_STEP_1,
        IN_SESSION
    }
    private enum SspEvent implements Event {
        openSessStep1,
        openSessCompleted,
        openSessError
    }
    /**
     * Every state check reads listener.getState() and every fire passes listener, so the machine
     * and this listener must stay paired.
     */
    private StateMachine<ProtocolListener> stateMachine;
    private ProtocolListener listener;
    private class ProtocolListener extends BaseState {}

    //Packet control variables
    private static final byte CONTROL_FLAG = 0x01;
    /**
     * Sets both the control bit 0x01 and the encrypted bit 0x02, so every encrypted control reply
     * starts with it.
     */
    private static final byte ENCRYPTED_HEADER = 0x03;

    //SSP OpCode
    private static final byte OP_ERROR = 0x00;
    private static final byte OP_OPEN_STEP1 = 0x01;
    private static final byte OP_OPEN_STEP2 = 0x02;
    private static final byte OP_SET_KEY = 0x03;
    private static final byte OP_STATUS = 0x04;

    //SSP variables
    private byte[] sessionKey;
    /**
     * Starts as 16 zero bytes, then always holds the last cipher block sent or received, which
     * chains CBC across packets in both directions.
     */
    private byte[] iv;
    /**
     * Generated at step 1 and kept for the RandomB' check and the key derivation at step 2.
     */
    private byte[] randomB;
    private byte[] randomA;

    public JustinProtocolLayer transport;
    /**
     * Source of the random bytes for RandomB.
     */
    public SecureRandom random;

    /**
     * Initialize the layer with a transport link
     * @param transport The transport link
     */
    public SspLayer(JustinProtocolLayer transport) {
        log = LoggerFactory.getLogger(SspLayer.class);
        log.debug("Initializing Example Security Protocol layer");
        initStateMachine();

        this.transport = transport;
        iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        random = new SecureRandom();
        log.debug("Example Security Protocol layer initialized");
    }

    /**
     * Initialize the state machine
     */
    private void initStateMachine() {
        // READY moves to AUTH_STEP_1 on openSessStep1. From AUTH_STEP_1, openSessError goes back
        // to READY and openSessCompleted leads to IN_SESSION. No event leaves IN_SESSION.
        stateMachine = StateMachineBuilder.state(SspState.READY)
                .transitions(
                        StateMachineBuilder.on(SspEvent.openSessStep1).to(SspState.AUTH_STEP_1).withSubTransitions(
                                StateMachineBuilder.on(SspEvent.openSessError).to(SspState.READY).withSubTransitions(),
                                StateMachineBuilder.on(SspEvent.openSessCompleted).thenTo(SspState.IN_SESSION)
                        )
                )
                .handler(new TransitionHandler());

        listener = new ProtocolListener();
        stateMachine.addListener(listener);
    }

    /**
     * Receive a command packet and return a dispatched packet to be sent over the transport link.
     * Classify command, decrypt if needed and dispatch with a response.
     * @param data The packet received from a transport link.
     * @return The response packet to be sent by the transport link.
     */
    public byte[] processPacket(@NonNull byte[] data) {
        byte[] rawResponse;
        byte[] treatedData;
        boolean encrypted;

        log.debug("SSP layer, treating packet: " + ByteUtils.toHex(data));
        // A packet needs a header and at least one more byte, because the control path reads
        // data[1] as the opcode.
        if (data.length < 2)
            throw new ProtocolException("SSP Error - Invalid SSP packet size");

        // Bit 0x02 of the header marks encryption. For example, 0x03 is an encrypted control
        // packet, 0x01 a plain control packet, and 0x02 encrypted data.
        encrypted = !isPlain(data);

        if (encrypted) {
            // decryptPacket keeps the plain header at index 0. After the padding is removed, the
            // last two bytes are the CRC over the bytes between header and CRC. stripCrc then
            // leaves header plus payload, so both paths hand the handlers the same layout.
            byte[] plainData = decryptPacket(data);
            plainData = removePadding(plainData);
            // A bad CRC during AUTH_STEP_1 also resets the machine to READY through
            // openSessionError.
            if (isValidCrc(plainData))
                treatedData = stripCrc(plainData);
            else
                throw openSessionError("SSP Error - Invalid CRC");
        } else {
            treatedData = data;
        }

        // Bit 0x01 of the header chooses control over data. The header is never encrypted, so this
        // test gives the same answer before and after decryption.
        if (isControl(treatedData)) {
            rawResponse = handleControl(treatedData, encrypted);
        } else {
            rawResponse = handleData(treatedData, encrypted);
        }
        log.debug("SSP layer, responding packet: " + ByteUtils.toHex(rawResponse));

        return rawResponse;
    }

    /**
     * Check whether the packet is plain
     * @param data The packet received over the transport link.
     * @return True if the encrypted flag is not set.
     */
    private boolean isPlain(byte[] data) {
        return ((data[0] & 0x02) != 0x02);
    }

    /**
     * Check whether the packet is sending a control command
     * @param data The packet received over the transport link.
     * @return True is the packet is an SSP control command.
     */
    private boolean isControl(byte[] data) {
        return ((data[0] & CONTROL_FLAG) == CONTROL_FLAG);
    }

    /**
     * Process a SSP control command
     * @param data The command and/or command data.
     * @param encrypted True if the control packet has been encrypted.
     * @return The response packet to be sent by the transport link.
     */
    private byte[] handleControl(@NonNull byte[] data, boolean encrypted) {
        byte[] response = null;
        // data[0] is the header, data[1] the opcode, and operands start at index 2.
        byte opCode = data[1];

        switch (opCode) {
            //OpenSession, Step 1
            case OP_OPEN_STEP1:
                //Check if the session is already open
                if (listener.getState() != SspState.READY)
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                // Step 1 is accepted only in READY and only in plain form, since no session key
                // has been agreed yet.
                if (encrypted)
                    throw new ProtocolException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted");

                //Start the session
                sessionKey = transport.getSessionKey();
                //Generate RandomB
                randomB = new byte[16];
                // A fresh 16-byte RandomB is drawn for each opening; step 2 must return it
                // rotated.
                random.nextBytes(randomB);
                log.debug("SSP layer, Step 1, RandomB generated");

                //plainData = control packet + RandomB
                byte[] plainData = new byte[1 + randomB.length];
                // The reply plaintext is opcode, RandomB and CRC, 1 + 16 + 2 = 19 bytes.
                // applyPadding brings it to 32, so the reply is 33 bytes with the 0x03 header.
                plainData[0] = OP_OPEN_STEP1;
                System.arraycopy(randomB, 0, plainData, 1, randomB.length);

                //plainData += CRC
                byte[] crc = computeCrc(plainData);
                log.debug("SSP layer, Step 1, crc: " + ByteUtils.toHex(crc));

                byte[] tmp = new byte[plainData.length + crc.length];
                System.arraycopy(plainData, 0, tmp, 0, plainData.length);
                System.arraycopy(crc, 0, tmp, plainData.length, crc.length);
                plainData = tmp;

                //encryptedData = encrypted padded plainData
                byte[] encryptedData = encryptData(applyPadding(plainData));
                // The last cipher block becomes the IV for the next packet in either direction.
                System.arraycopy(encryptedData, encryptedData.length - 16, iv, 0, 16);
                log.debug("SSP layer, Step 1, IV is now: " + ByteUtils.toHex(iv));

                //response = 0x03 + encryptedData
                response = new byte[1 + encryptedData.length];
                response[0] = ENCRYPTED_HEADER;
                System.arraycopy(encryptedData, 0, response, 1, encryptedData.length);

                // The state moves to AUTH_STEP_1 only after the reply is built, so a failure while
                // building leaves the machine in READY.
                try {
                    //Transition to next state
                    stateMachine.fire(SspEvent.openSessStep1, listener);
                } catch (Exception e) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                break;

            //OpenSession, Step 2
            case OP_OPEN_STEP2:
                //Check that step 1 was done
                if (listener.getState() != SspState.AUTH_STEP_1)
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                // Step 2 must arrive encrypted under the key taken at step 1; a plain one ends the
                // opening through openSessionError.
                if (!encrypted)
                    throw openSessionError("SSP Error - SSPOpenSessionStep2 should've been encrypted");

                //Get the random A
                randomA = new byte[16];
                // The decrypted layout is header at 0, opcode at 1, RandomA at 2..17 and RandomB'
                // at 18..33; shorter input makes arraycopy throw IndexOutOfBoundsException.
                System.arraycopy(data, 2, randomA, 0, 16);
                log.debug("SSP layer, Step 2, RandomA received");

                //Get the random B'
                byte[] randomBreceived = new byte[16];
                System.arraycopy(data, 18, randomBreceived, 0, 16);
                log.debug("SSP layer, Step 2, RandomB' received");

                //Check randomB' integrity
                byte[] expectedRandomBPrime = ByteUtils.rotate(randomB, Rotation.Direction.RIGHT);
                for (int i=0; i<randomBreceived.length; i++) {
                    if (expectedRandomBPrime[i] != randomBreceived[i])
                        throw openSessionError("SSP Error - RandomB' mismatch");
                }

                //Prepare data to send RandomA'
                byte[] randomAPrime = ByteUtils.rotate(randomA, Rotation.Direction.RIGHT);
                log.debug("SSP layer, Step 2, built RandomA'");

                //plainData = control packet + randomA'
                plainData = new byte[1 + randomAPrime.length];
                plainData[0] = OP_OPEN_STEP2;
                System.arraycopy(randomAPrime, 0, plainData, 1, randomAPrime.length);

                //plainData += CRC
                crc = computeCrc(plainData);
                log.debug("SSP layer, Step 2, crc: " + ByteUtils.toHex(crc));
                tmp = new byte[plainData.length + crc.length];
                System.arraycopy(plainData, 0, tmp, 0, plainData.length);
                System.arraycopy(crc, 0, tmp, plainData.length, crc.length);
                plainData = tmp;

                //encryptedData = encrypted padded plainData
                encryptedData = encryptData(applyPadding(plainData));
                System.arraycopy(encryptedData, encryptedData.length - 16, iv, 0, 16);
                log.debug("SSP layer, Step 2, IV is now: " + ByteUtils.toHex(iv));

                //response = 0x03 + encryptedData
                response = new byte[1 + encryptedData.length];
                response[0] = ENCRYPTED_HEADER;
                System.arraycopy(encryptedData, 0, response, 1, encryptedData.length);

                //Transition to next state
                try {
                    // IN_SESSION is entered before the key changes, so the step 2 reply above is
                    // still encrypted with the step 1 key.
                    stateMachine.fire(SspEvent.openSessCompleted, listener);
                } catch (Exception e) {
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }

                //Update the session key
                sessionKey = new byte[16];
                // The new 16-byte key is RandomA[0..3], RandomB[0..3], RandomA[12..15] and
                // RandomB[12..15]; every later encrypted packet uses it.
                System.arraycopy(randomA, 0, sessionKey, 0, 4);
                System.arraycopy(randomB, 0, sessionKey, 4, 4);
                System.arraycopy(randomA, 12, sessionKey, 8, 4);
                System.arraycopy(randomB, 12, sessionKey, 12, 4);
                log.debug("SSP layer, Step 2, SessionKey updated");
                break;

            //SetKeyValue
            case OP_SET_KEY:
                if (listener.getState() != SspState.IN_SESSION)
                    throw new ProtocolException("SSP Error - Inconsistent machine state");
                // SetKeyValue is accepted only in IN_SESSION and only encrypted. The 16 new key
                // bytes are read from index 3 onward, past the header, the opcode and one more
                // byte, and are written into the current sessionKey array.
                if (!encrypted)
                    throw new ProtocolException("SSP Error - SSPSetKeyValue should've been encrypted");

                //Get the new key
                System.arraycopy(data, 3, sessionKey, 0, 16);
                log.debug("SSP layer, SetKeyValue, key updated");

                //plainData = control packet
                plainData = new byte[1];
                // The acknowledgement is opcode plus CRC, 3 bytes, padded to one 16-byte block. It
                // is encrypted with the new key, because the key is replaced before encryptData
                // runs.
                plainData[0] = OP_SET_KEY;

                //plainData += CRC
                crc = computeCrc(plainData);
                tmp = new byte[plainData.length + crc.length];
                System.arraycopy(plainData, 0, tmp, 0, plainData.length);
                System.arraycopy(crc, 0, tmp, plainData.length, crc.length);
                plainData = tmp;

                //encryptedData = encrypted padded plainData
                encryptedData = encryptData(applyPadding(plainData));
                System.arraycopy(encryptedData, encryptedData.length - 16, iv, 0, 16);
                log.debug("SSP layer, SetKeyValue, IV is now: " + ByteUtils.toHex(iv));

                //response = 0x03 + encryptedData
                response = new byte[1 + encryptedData.length];
                response[0] = ENCRYPTED_HEADER;
                System.arraycopy(encryptedData, 0, response, 1, encryptedData.length);
                break;

            //Status
            case OP_STATUS:
                // Status is accepted in any state but only in plain form. The reply is a fixed
                // four-byte control packet that is never encrypted.
                if (encrypted)
                    throw new ProtocolException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");

                response = new byte[]{ CONTROL_FLAG, OP_STATUS, 0x01, 0x02 };
                break;

            //Error
            case OP_ERROR:
                // An error control packet during AUTH_STEP_1 returns the machine to READY before
                // the exception is thrown.
                throw openSessionError("SSP Error - Received SSPError Control packet");

            default:
                //Control OpCode unknown
                throw new ProtocolException("SSP Error - Unknown Control OpCode 0x" + ByteUtils.toHex(opCode));
        }

        // Every case that does not throw sets response, so the result is never null.
        return response;
    }

    /**
     * Builds the error for a failed packet. A failure while step 1 waits for step 2 ends that
     * opening, so the session returns to READY and the next step 1 is accepted.
     * @param message The error message
     * @return The exception to throw
     */
    private ProtocolException openSessionError(String message) {
        // Only AUTH_STEP_1 has an openSessError transition. In READY or IN_SESSION this method
        // just builds the exception.
        if (listener.getState() == SspState.AUTH_STEP_1)
            stateMachine.fire(SspEvent.openSessError, listener);
        return new ProtocolException(message);
    }

    /**
     * Process a Data packet
     * @param data The encrypted or unencrypted data command data
     * @param encrypted True if the data was encrypted
     * @return The data returned from the data command
     */
    private byte[] handleData(@NonNull byte[] data, boolean encrypted) {
        byte[] response = null;
        byte flag, commandData[];

        // Plain data passes through in any state; encrypted data needs IN_SESSION.
        if (encrypted && listener.getState() != SspState.IN_SESSION)
            throw new ProtocolException("SSP Error - Encrypted data received without a session in progress");

        if (encrypted) {
            //Free data from flag
            flag = data[0];
            // The header byte is removed before the payload goes to transport and is put back
            // unchanged on the reply.
            commandData = new byte[data.length - 1];
            System.arraycopy(data, 1, commandData, 0, data.length - 1);

            //Get the response
            byte[] tmp = transport.processPacket(commandData, true);

            //plainResponse = commandResponse + crc
            commandData = tmp;
            // The reply plaintext is the transport response plus a CRC over that response alone,
            // which matches how isValidCrc leaves out the header. For example, a 10-byte response
            // becomes 12 bytes and pads to 16.
            byte[] plainResponse = new byte[commandData.length + 2];
            System.arraycopy(commandData, 0, plainResponse, 0, commandData.length);
            tmp = computeCrc(commandData);
            System.arraycopy(tmp, 0, plainResponse, commandData.length, tmp.length);

            //encryptedData = encrypted padded plainResponse
            byte[] encryptedData = encryptData(applyPadding(plainResponse));
            System.arraycopy(encryptedData, encryptedData.length - 16, iv, 0, 16);
            log.debug("SSP layer, encrypted data processing, IV is now: " + ByteUtils.toHex(iv));

            //response = flag + encryptedData
            response = new byte[1 + encryptedData.length];
            // Reusing the request header keeps the encrypted bit on the reply.
            response[0] = flag;
            System.arraycopy(encryptedData, 0, response, 1, encryptedData.length);
        } else {
            //Free data from flag
            flag = data[0];
            commandData = new byte[data.length - 1];
            System.arraycopy(data, 1, commandData, 0, data.length - 1);

            //Get the response
            commandData = transport.processPacket(commandData, false);

            //response = flag + plainData
            response = new byte[1 + commandData.length];
            // Plain replies get no CRC and no padding.
            response[0] = flag;
            System.arraycopy(commandData, 0, response, 1, commandData.length);
        }

        return response;
    }

    /**
     * Decrypt a packet, using CBC/NoPadding
     * @param data The packet to be decrypted
     * @return The decrypted packet
     */
    private byte[] decryptPacket(byte[] data) {
        // Everything after the header is ciphertext and must be a multiple of 16 bytes, because no
        // cipher padding is used.
        byte[] tmp = new byte[data.length - 1];
        System.arraycopy(data, 1, tmp, 0, data.length - 1);
        byte[] plainData;

        try {
            byte[] decryptedData = decryptData(tmp);
            // The result has the same length as the packet: the header followed by the decrypted
            // bytes.
            plainData = new byte[data.length];
            plainData[0] = data[0];
            System.arraycopy(decryptedData, 0, plainData, 1, decryptedData.length);
        } catch (Exception e) {
            // Any decrypt failure goes through openSessionError, which resets an opening that is
            // in AUTH_STEP_1.
            throw openSessionError("SSP Error - Cannot decrypt package");
        }

        //Keep the last encrypted block as the next IV
        System.arraycopy(data, data.length - 16, iv, 0, 16);
        return plainData;
    }

    /**
     * Encrypt using the session key, with CBC/NoPadding
     * @param data The data to be encrypted
     * @return The encrypted data
     */
    private byte[] encryptData(byte[] data) {
        byte[] encrypted;
        try {
            // The input must already be a multiple of 16 bytes, which applyPadding ensures.
            // Callers then copy the last block into iv.
            encrypted = AesCipher.encrypt(data, sessionKey, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding);
        } catch (Exception e) {
            throw new ProtocolException("SSP Error - encrypt error");
        }
        return encrypted;
    }

    /**
     * Decrypt using the session key, with CBC/NoPadding
     * @param data The data to be decrypted
     * @return The decrypted data
     */
    private byte[] decryptData(byte[] data) {
        byte[] decrypted;
        try {
            // Uses the current iv; decryptPacket replaces it only after this call returns.
            decrypted = AesCipher.decrypt(data, sessionKey, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding);
        } catch (Exception e) {
            throw new ProtocolException("SSP Error - decrypt error");
        }
        return decrypted;
    }

    /**
     * Get data, compute CRC of the data.
     * @param data the data to compute the CRC.
     * @return the CRC value for the given data.
     */
    private byte[] computeCrc(byte[] data) {
        // A 16-bit CRC that starts at 0x6363 and is fed four bits at a time. Each step shifts the
        // register right by four and XORs in the nibble difference times 0x1081.
        int crc = 0x6363;

        for(int i=0; i<data.length; i++)
        {
            // octet is signed, but every use is masked with 0x0F, so sign extension never reaches
            // the nibble.
            byte octet = data[i];
            //Low nibble first, then high nibble
            int partial = (crc >> 4) ^ (((crc ^ octet) & 0x0F) * 0x1081);
            // The second half of the step feeds the high nibble of the same byte into the value
            // left by the low nibble.
            crc = (partial >> 4) ^ (((partial ^ (octet >> 4)) & 0x0F) * 0x1081);
        }

        crc &= 0xFFFF;
        byte[] result = new byte[2];
        // The CRC is emitted low byte first, the order isValidCrc compares in.
        result[0] = (byte) (crc & 0xff);
        result[1] = (byte) ((crc >> 8) & 0xff);
        return result;
    }

    /**
     * Get the received content and check whether the received CRC matches with the
     * computed one from the received content.
     * @param data The full content received from the transport link.
     * @return True if the CRC is valid.
     */
    private boolean isValidCrc(byte[] data) {
        //Test the crc value
        byte[] receivedCrc = new byte[2];
        // The layout is header, content, then two CRC bytes. For example, 19 bytes give content at
        // indices 1..16. The header is left out, matching the CRC computed over the payload alone
        // when replies are built.
        System.arraycopy(data, data.length-2, receivedCrc, 0, 2);
        log.debug("SSP layer, isValidCRC - receivedCRC': " + ByteUtils.toHex(receivedCrc));

        byte[] receivedContent = new byte[data.length-3];
        System.arraycopy(data, 1, receivedContent, 0, data.length-3);
        log.debug("SSP layer, isValidCRC - receivedContent length: " + receivedContent.length);

        byte[] calculatedCrc = computeCrc(receivedContent);
        log.debug("SSP layer, isValidCRC - calculatedCRC': " + ByteUtils.toHex(calculatedCrc));

        for (int i=0; i<2; i++) {
            if (receivedCrc[i] != calculatedCrc[i])
                return false;
        }
        return true;
    }

    /**
     * Extract two bytes from the given buffer, to be treated independently
     * @param data The buffer with the whole command and parameters
     * @return The buffer with the last two bytes removed.
     */
    private byte[] stripCrc(byte[] data) {
        // The header stays in place so handlers still find it at data[0]; only the two CRC bytes
        // go.
        byte[] output =  new byte[data.length - 2];
        System.arraycopy(data, 0, output, 0, data.length - 2);
        return output;
    }

    /**
     * For testing, apply the padding as it is done in production
     * @param data The data to add padding to.
     * @return The buffer with the added padding.
     */
    @VisibleForTesting
    public byte[] applyPaddingForTest(byte[] data) {
        return applyPadding(data);
    }

    /**
     * Add padding to the data to be sent.
     * The padding is based on ISO/IEC 9797-1 Padding method 2:
     * - A single bit, set to one, is appended to the data string.
     * - Then as many bits set to zero are appended as is necessary to fill the block.
     * @param data The buffer to be padded
     * @return The initial buffer with the proper padding according to the standard.
     */
    private byte[] applyPadding(byte[] data) {
        byte[] newdata;
        // Padding always adds 1 to 16 bytes. For example, 19 bytes pad to 32 with 0x80 at index
        // 19, and 16 bytes become 32, the whole second block being 0x80 followed by zeros.
        int remain = data.length % 16;

        if (remain != 0) {
            newdata = new byte[data.length + 16 - remain];
            Arrays.fill(newdata, (byte) 0);
            System.arraycopy(data, 0, newdata, 0, data.length);
            newdata[data.length] = (byte) 0x80;
        } else {
            newdata = new byte[16];
            Arrays.fill(newdata, (byte) 0);
            newdata[0] = (byte) 0x80;
            // A full block of padding is appended so removePadding always finds the 0x80 marker.
            newdata = ByteUtils.concat(data, newdata);
        }
        return newdata;
    }

    /**
     * Remove the padding added to the received data.
     * The padding is based on ISO/IEC 9797-1 Padding method 2:
     * - A single bit, set to one, is appended to the data string.
     * - Then as many bits set to zero are appended as is necessary to fill the block.
     * @param data The padded buffer
     * @return The data with the padding removed
     */
    private byte[] removePadding(byte[] data) {
        // Walks back over trailing zeros, then drops one 0x80 if present. For example, 32 bytes
        // with 0x80 at index 19 keep their first 19 bytes. If the last non-zero byte is not 0x80,
        // only the zeros are removed.
        int i = data.length - 1;
        while(i>=0 && data[i] ==0)
            i--;

        if(data[i] == (byte) 0x80)
            i--;

        return Arrays.copyOf(data, i + 1);
    }
}
