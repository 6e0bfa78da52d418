/*
 * Answers the single-packet commands of a small tag protocol against one selected MobileKey, and
 * returns short byte replies. processPacket reads the command from the first byte and checks it
 * against the protocol state held in connectionState. It then validates the packet's length, runs
 * the matching handler and encodes the outcome behind a leading result byte. An OPEN in READY
 * turns its eight tag bytes into a key identifier, asks the KeySelector for the key and only then
 * moves to CONNECTED, where READ TAG, WRITE TAG and CLOSE are served. Reads and writes pass
 * per-tag permission checks that depend on the secured flag, and audit writes rewrite the AUDIT
 * tag's value.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.List;

public class JustinProtocolLayer {
    private Logger log = LoggerFactory.getLogger(JustinProtocolLayer.class);

    /**
     * Number of tag bytes an OPEN carries after its command byte; validateOpen's required size of
     * 9 is this plus one.
     */
    private static final int TAG_LENGTH = 8;

    // Commands
    private static final byte OPEN_COMMAND = 0x00;
    @Deprecated
    private static final byte CLOSE_COMMAND = 0x01;
    private static final byte READ_TAG_COMMAND = 0x2;
    private static final byte WRITE_TAG_COMMAND = 0x3;

    /**
     * Decoded from the first packet byte by parseCommand; any byte outside 0x00 to 0x03 never
     * becomes a CommandType and raises a ProtocolException instead.
     */
    private enum CommandType {
        Open, Close, ReadTag, WriteTag
    }

    // Results
    private static final byte RESULT_SUCCESS = 0x00;
    private static final byte RESULT_GENERIC_ERROR = 0x01;
    private static final byte RESULT_NOT_FOUND = 0x02;

    /**
     * Each reply starts with one of these codes; only a successful READ TAG adds data after it.
     */
    private enum ResultCode {
        SUCCESS(RESULT_SUCCESS), //0x00
        GENERIC_ERROR(RESULT_GENERIC_ERROR), //0x01
        NOT_FOUND(RESULT_NOT_FOUND); //0x02

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return this.code;
        }
    }

    // Protocol state machine
    private StateMachine<ConnectionState> stateMachine;

    /**
     * READY accepts only OPEN; CONNECTED serves CLOSE, READ TAG and WRITE TAG and refuses a second
     * OPEN.
     */
    private enum ProtocolState implements State {
        READY, CONNECTED
    }

    private enum ProtocolEvent implements Event {
        onOpen, onClose
    }

    /**
     * One state holder shared by every call; processPacket reads its state and the state machine
     * moves it on each event.
     */
    private ConnectionState connectionState;

    private class ConnectionState extends BaseState {
    }

    /**
     * Within this class the channel is only inspected, by initialize, to decide whether the key is
     * fetched at construction.
     */
    private HceCallback channel;

    private KeySelector keyProvider;
    // Selected key
    private MobileKey key;
    /**
     * Set to true when the key is fetched at construction, or taken from selectKey's second value
     * on OPEN. When false, setTagData still accepts the AUDIT and LEGACY_AUDIT tags but answers
     * other tags that pass the permission checks with NOT_FOUND.
     */
    private boolean writeEnabled;

    /**
     * The state machine and, for a non-HCE channel, the key are set up before the constructor
     * returns. A failed getKey is logged, not thrown.
     */
    public JustinProtocolLayer(HceCallback channel, KeySelector keySelector) {
        log.info("Initializing JustIN Mobile Protocol layer");
        this.channel = channel;
        this.keyProvider = keySelector;

        initialize();
        log.info("JustIN Mobile Protocol layer initialized");
    }

    private void initialize() {
        // Two states with one edge each way: onOpen takes READY to CONNECTED and onClose takes
        // CONNECTED back to READY.
        stateMachine = StateMachineBuilder.start(ProtocolState.READY).withTransitions(
                StateMachineBuilder.on(ProtocolEvent.onOpen).to(ProtocolState.CONNECTED).withTransitions(
                        StateMachineBuilder.on(ProtocolEvent.onClose).to(ProtocolState.READY).withTransitions()
                )
        ).withHandler(new TransitionHandler());

        connectionState = new ConnectionState();
        stateMachine.setInitialState(connectionState);

        // If HCE stack, we must wait for a query
        if (!(channel instanceof HceStackCoordinator)) {
            // For other channels the onOpen event is registered on the shared connection state at
            // construction. The key comes from getKey rather than from an OPEN command, and write
            // access is granted in full.
            stateMachine.registerState(ProtocolEvent.onOpen, connectionState);
            // If no HCE stack, we need to retrieve the key upfront
            try {
                key = keyProvider.getKey();
                // Enable writing
                writeEnabled = true;
            } catch (Exception e) {
                // The failure leaves key null, so later READ TAG, WRITE TAG and CLOSE handlers
                // throw a ProtocolException while no key is selected.
                log.info("Failed retrieving Key: " + e.getLocalizedMessage());
                key = null;
            }
        }
    }

    /**
     * The secured flag reaches only tag reads and writes, where it decides whether the
     * READ_WITHOUT_SECURITY or WRITE_WITHOUT_SECURITY permissions are needed. A null, empty or
     * unknown command throws ProtocolException before any state is checked.
     */
    public byte[] processPacket(byte[] packet, boolean secured) {
        log.info("JustIN Mobile Protocol layer, identifying command for packet: " + ByteUtils.toHexString(packet));
        CommandType commandType = parseCommand(packet);

        ResultCode result;
        byte[] response;

        // The state is read once, before dispatch, so a transition made while handling this packet
        // only affects the next one.
        ProtocolState state = (ProtocolState) connectionState.getState();
        try {
            switch (state) {
                case READY:
                    if (commandType == CommandType.Open) {
                        log.info("JustIN Mobile Protocol layer, treating OPEN command: " + ByteUtils.toHexString(packet));
                        result = validateOpen(packet);
                        if (result == ResultCode.SUCCESS) {
                            response = encodeStatusCode(handleOpen(packet));
                        } else {
                            response = encodeResult(new Pair<>(result, new byte[0]));
                        }
                        log.info("JustIN Mobile Protocol layer, responding to OPEN command: " + ByteUtils.toHexString(response));
                        // The transition runs after the reply is built, and only when the OPEN
                        // selected a key; a failed OPEN leaves the session READY.
                        if (response[0] == RESULT_SUCCESS)
                            stateMachine.handle(ProtocolEvent.onOpen, connectionState);
                        return response;
                    } else {
                        // Any command other than OPEN while READY gets GENERIC_ERROR (0x01) and
                        // leaves the state unchanged.
                        response = encodeStatusCode(ResultCode.GENERIC_ERROR);
                        log.info("JustIN Mobile Protocol layer, received something aside from OPEN when READY");
                        return response;
                    }
                case CONNECTED:
                    switch (commandType) {
                        case Open:
                            // A repeated OPEN does not reselect anything; the current key,
                            // writeEnabled and state stay as they are.
                            return encodeStatusCode(ResultCode.GENERIC_ERROR);
                        case Close:
                            log.info("JustIN Mobile Protocol layer, treating CLOSE command: " + ByteUtils.toHexString(packet));
                            result = validateClose(packet);
                            if (result == ResultCode.SUCCESS) {
                                response = encodeError(handleClose(packet));
                            } else {
                                response = encodeError(result);
                            }
                            log.info("JustIN Mobile Protocol layer, responding to CLOSE command: " + ByteUtils.toHexString(response));
                            // The move back to READY happens even when validateClose rejected the
                            // packet; only an exception thrown by handleClose skips it.
                            stateMachine.handle(ProtocolEvent.onClose, connectionState);
                            return response;
                        case ReadTag:
                            log.info("JustIN Mobile Protocol layer, treating READ TAG command: " + ByteUtils.toHexString(packet));
                            result = validateReadTag(packet);
                            if (result == ResultCode.SUCCESS) {
                                // Example: if tag 0x05 holds [0xAA, 0xBB], the reply is [0x00,
                                // 0xAA, 0xBB]; a refused read yields its single code byte.
                                response = encodeResult(readTagResponse(packet, secured));
                            } else {
                                response = encodeResult(new Pair<>(result, new byte[0]));
                            }
                            log.info("JustIN Mobile Protocol layer, responding to READ TAG command: " + ByteUtils.toHexString(response));
                            return response;
                        case WriteTag:
                            log.info("JustIN Mobile Protocol layer, treating WRITE TAG command: " + ByteUtils.toHexString(packet));
                            result = validateWriteTag(packet);
                            if (result == ResultCode.SUCCESS) {
                                // Request layout is [0x03, tag id, value bytes...]; whatever the
                                // outcome, the reply is one status byte.
                                response = encodeStatus(writeTagRequest(packet, secured));
                            } else {
                                response = encodeStatus(result);
                            }
                            log.info("JustIN Mobile Protocol layer, responding to WRITE TAG command: " + ByteUtils.toHexString(response));
                            return response;
                        default:
                            break; // Shouldn't happen since it's already verified
                    }
                default:
                    break;
            }
        } catch (EventViolationException e) {
            // State machine refusals surface as ProtocolException, the same type thrown for
            // malformed packets.
            log.error("Invalid event, logic violation: " + e.getLocalizedMessage());
            throw new ProtocolException(e.getLocalizedMessage());
        }
        // Should never get past this point
        throw new ProtocolException("Unrecognized JustIN Mobile Protocol Stack status");
    }

    /**
     * Only the first byte is examined here; length and layout are checked later by the matching
     * validate method.
     */
    private CommandType parseCommand(byte[] packet) {
        if (packet == null || packet.length < 1) {
            throw new ProtocolException("Invalid JustIN Mobile Protocol Command size");
        }
        switch (packet[0]) {
            case OPEN_COMMAND:
                log.info("JustIN Mobile Protocol layer, identified command OPEN for packet: " + ByteUtils.toHexString(packet));
                return CommandType.Open;
            case CLOSE_COMMAND:
                log.info("JustIN Mobile Protocol layer, identified command CLOSE for packet: " + ByteUtils.toHexString(packet));
                return CommandType.Close;
            case READ_TAG_COMMAND:
                log.info("JustIN Mobile Protocol layer, identified command READ TAG for packet: " + ByteUtils.toHexString(packet));
                return CommandType.ReadTag;
            case WRITE_TAG_COMMAND:
                log.info("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: " + ByteUtils.toHexString(packet));
                return CommandType.WriteTag;
            default:
                throw new ProtocolException("Invalid JustIN Mobile Protocol Command Tag");
        }
    }

    /**
     * Returns the raw value of the selected key's SESSION_KEY tag. With no key, or a key lacking
     * that tag, it throws ProtocolException rather than returning null.
     */
    protected byte[] getSessionKey() {
        if (key != null) {
            return getKeyTagData();
        } else {
            throw new ProtocolException("No key selected, cannot provide kN");
        }
    }

    /**
     * READ TAG must be exactly two bytes: command 0x02 followed by the tag id.
     */
    private ResultCode validateReadTag(byte[] packet) {
        if (packet == null) {
            log.info("Invalid READ TAG is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 2) {
            log.info("Invalid READ TAG size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != READ_TAG_COMMAND) {
            log.info("Invalid READ TAG Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Only the single tag-id byte is used; with no selected key this throws instead of returning a
     * result code.
     */
    private Pair<ResultCode, byte[]> readTagResponse(byte[] packet, boolean secured) {
        if (key != null) {
            return getTagData(new TagId(new byte[]{packet[1]}), secured);
        } else {
            throw new ProtocolException("No key is present or requested tag is not valid");
        }
    }

    /**
     * On failure the reply is the code alone, so the null payload that getTagData pairs with
     * errors is never read. On SUCCESS the payload follows the code; for example, a 3-byte value
     * gives a 4-byte reply with the code at index 0.
     */
    private byte[] encodeResult(Pair<ResultCode, byte[]> result) {
        byte[] status = new byte[]{result.first.getCode()};
        if (result.first != ResultCode.SUCCESS) {
            return status;
        } else {
            byte[] response = new byte[result.second.length + 0x01];
            System.arraycopy(status, 0, response, 0, status.length);
            System.arraycopy(result.second, 0, response, status.length, result.second.length);

            return response;
        }
    }


    /**
     * WRITE TAG needs at least command 0x03 and a tag id; everything after those two bytes is the
     * value, so a two-byte packet writes an empty value.
     */
    private ResultCode validateWriteTag(byte[] packet) {
        if (packet == null) {
            log.info("Invalid WRITE TAG is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length < 2) {
            log.info("Invalid WRITE TAG size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != WRITE_TAG_COMMAND) {
            log.info("Invalid WRITE TAG Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    private ResultCode writeTagRequest(byte[] packet, boolean secured) {
        if (key != null) {
            TagId tagId = new TagId(new byte[]{packet[1]});
            // Example: [0x03, 0x05, 0xAA, 0xBB] gives tag 0x05 and value [0xAA, 0xBB].
            byte[] value = new byte[packet.length - 2];
            System.arraycopy(packet, 2, value, 0, packet.length - 2);
            return setTagData(tagId, value, secured);
        } else {
            throw new ProtocolException("No key is present or requested tag is not valid");
        }
    }

    private byte[] encodeStatus(ResultCode status) {
        return new byte[]{status.getCode()};
    }

    /**
     * CLOSE must be exactly two bytes: command 0x01 followed by an operation result byte.
     */
    private ResultCode validateClose(byte[] packet) {
        if (packet == null) {
            log.info("Invalid CLOSE is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 2) {
            log.info("Invalid CLOSE size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != CLOSE_COMMAND) {
            log.info("Invalid CLOSE Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * The second byte is stored as the operation result at the start of the AUDIT tag. Errors
     * inside updateOpResult are only logged, so CLOSE still reports SUCCESS.
     */
    private ResultCode handleClose(byte[] packet) {
        if (key != null) {
            if (packet.length > 1) {
                updateOpResult(packet[1]);
            }

            return ResultCode.SUCCESS;
        } else {
            throw new ProtocolException("No key is present");
        }
    }

    private byte[] encodeError(ResultCode error) {
        return new byte[]{error.getCode()};
    }

    /**
     * OPEN must be exactly nine bytes: command 0x00 followed by TAG_LENGTH (8) tag bytes.
     */
    private ResultCode validateOpen(byte[] packet) {
        if (packet == null) {
            log.info("Invalid OPEN is null");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet.length != 9) {
            log.info("Invalid OPEN size");
            return ResultCode.GENERIC_ERROR;
        }
        if (packet[0] != OPEN_COMMAND) {
            log.info("Invalid OPEN Command value");
            return ResultCode.GENERIC_ERROR;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Encodes a 10-byte key identifier as text and asks the KeySelector for the matching key and
     * its write flag. A thrown selector error, a null key or a null flag all give NOT_FOUND. On
     * success, key and writeEnabled replace the previous selection.
     */
    private ResultCode handleOpen(byte[] packet) {
        byte[] tag = new byte[TAG_LENGTH];
        System.arraycopy(packet, 1, tag, 0, TAG_LENGTH);
        byte[] checkCode = CheckCodeGenerator.generate(tag);
        // Layout: bytes 0 to 7 are the tag, byte 8 is the first check-code byte and byte 9 the
        // last; with a one-byte check code both hold the same byte.
        byte[] keyId = new byte[9 + 1];
        System.arraycopy(tag, 0, keyId, 0, TAG_LENGTH);
        keyId[8] = checkCode[0];
        keyId[9] = checkCode[checkCode.length - 1];
        String keyIdText = ByteKeyEncoder.encode(keyId);
        try {
            Pair<MobileKey, Boolean> result = keyProvider.selectKey(keyIdText);
            // Both parts must be present, since a null Boolean would fail unboxing when assigned
            // to writeEnabled.
            if (result.first == null || result.second == null) {
                log.error("Failed processing OPEN Command: Invalid key retrieved");
                return ResultCode.NOT_FOUND;
            }
            key = result.first;
            writeEnabled = result.second;
            return ResultCode.SUCCESS;
        } catch (Exception e) {
            log.info("Failed processing OPEN Command: " + e.getLocalizedMessage());
            key = null;
            return ResultCode.NOT_FOUND;
        }
    }

    private byte[] encodeStatusCode(ResultCode statusCode) {
        return new byte[]{statusCode.getCode()};
    }

    private byte[] getKeyTagData() {
        TagId keyId = new TagId(TagId.SESSION_KEY);
        if (key != null && key.getKeyTag(keyId) != null) {
            return key.getKeyTag(keyId).getValue();
        }
        throw new ProtocolException("Key wasn't initialized");
    }

    /**
     * Checks run in order. A missing tag gives NOT_FOUND, and a read-only tag is sent at once,
     * skipping the permission and secured checks. A tag without READABLE gives NOT_FOUND, and an
     * unsecured read without READ_WITHOUT_SECURITY gives GENERIC_ERROR. Error results carry a null
     * payload.
     */
    private Pair<ResultCode, byte[]> getTagData(TagId tagId, boolean secured) {
        if (key == null) {
            throw new ProtocolException("Key wasn't initialized");
        }
        log.info("JustIN Mobile Protocol layer (getTagData)");
        KeyTag keyTag = key.getKeyTag(tagId);
        if (keyTag == null) {
            log.info("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        }
        if (keyTag.isReadOnly()) {
            log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Sending " + keyTag.describe());
            return new Pair<>(ResultCode.SUCCESS, keyTag.getValue());
        }
        if (!keyTag.getPermissions().contains(KeyTag.TagPermission.READABLE)) {
            log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Tag not readable");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        }
        if (!secured && !keyTag.getPermissions().contains(KeyTag.TagPermission.READ_WITHOUT_SECURITY)) {
            log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): READ_WITHOUT_SECURITY flag missing while not in a session");
            return new Pair<>(ResultCode.GENERIC_ERROR, null);
        }
        log.info("JustIN Mobile Protocol layer (getTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Sending " + keyTag.describe());
        return new Pair<>(ResultCode.SUCCESS, keyTag.getValue());
    }

    /**
     * Checks run in order: a missing tag or one without WRITABLE gives NOT_FOUND, and a read-only
     * tag or an unsecured write without WRITE_WITHOUT_SECURITY gives GENERIC_ERROR. After that,
     * the AUDIT tag is written before writeEnabled is looked at.
     */
    private ResultCode setTagData(TagId tagId, byte[] value, boolean secured) {
        if (key == null) {
            throw new ProtocolException("Key wasn't retrieved on initialization");
        }
        log.info("JustIN Mobile Protocol layer (writeTagData)");
        KeyTag keyTag = key.getKeyTag(tagId);
        if (keyTag == null) {
            log.info("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
            return ResultCode.NOT_FOUND;
        }
        if (keyTag.isReadOnly()) {
            log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Forbidden");
            return ResultCode.GENERIC_ERROR;
        }
        if (!keyTag.getPermissions().contains(KeyTag.TagPermission.WRITABLE)) {
            log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Tag not writable");
            return ResultCode.NOT_FOUND;
        }
        if (!secured && !keyTag.getPermissions().contains(KeyTag.TagPermission.WRITE_WITHOUT_SECURITY)) {
            log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): WRITE_WITHOUT_SECURITY flag missing while not in a session");
            return ResultCode.GENERIC_ERROR;
        }
        if (keyTag.getTagId().equals(new TagId(TagId.AUDIT))) {
            updateAudit(value);
            return ResultCode.SUCCESS;
        }
        if (!writeEnabled && !tagId.equals(new TagId(TagId.LEGACY_AUDIT))) {
            log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): R/W operation not enabled");
            return ResultCode.NOT_FOUND;
        }

        log.info("JustIN Mobile Protocol layer (writeTagData - " + ByteUtils.toHexString(keyTag.getTagId().bytes) + "): Got " + ByteUtils.toHexString(value));
        // LEGACY_AUDIT values are not stored as given but turned into AUDIT records. Other tags
        // store the value and push the changed tag back into the key.
        if (keyTag.getTagId().equals(new TagId(TagId.LEGACY_AUDIT))) {
            updateLegacyAudit(value);
        } else if (keyTag.getTagId().equals(new TagId(TagId.AUDIT))) {
            updateAudit(value);
        } else {
            keyTag.setValue(value);
            key.updateKeyTag(keyTag);
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Overwrites only byte 0 of the AUDIT value and keeps the rest; a null or empty value becomes
     * that single byte. Any exception, for example from a key without an AUDIT tag, is logged and
     * swallowed.
     */
    private void updateOpResult(byte result) {
        if (key == null) {
            throw new ProtocolException("Key wasn't retrieved on initialization");
        }

        try {
            KeyTag keyTag = key.getKeyTag(new TagId(TagId.AUDIT));
            byte[] tagVal = keyTag.getValue();

            if (tagVal != null && tagVal.length != 0) {
                tagVal[0] = result;
                keyTag.setValue(tagVal);
            } else {
                keyTag.setValue(new byte[]{result});
            }

            key.updateKeyTag(keyTag);
            log.info("JustIN Mobile Protocol layer, updateOpResult set as " + result);
        } catch (Exception e) {
            log.error("JustIN Mobile Protocol layer,updateOpResult: " + e.getLocalizedMessage());
        }
    }

    // Splits a 29-byte legacy audit into two audit records, keeping the stored op result
    private void updateLegacyAudit(byte[] value) {
        if (key == null) {
            throw new ProtocolException("Key wasn't retrieved on initialization");
        }

        // These checks sit outside the try, so a null key or a value that is not exactly 29 bytes
        // reaches the caller as ProtocolException, while later failures are only logged.
        if (value == null || value.length != 29) {
            throw new ProtocolException("Invalid legacy audit size");
        }
        try {
            KeyTag keyTag = key.getKeyTag(new TagId(TagId.AUDIT));
            byte[] tagVal = keyTag.getValue();

            byte[] firstAudit = new byte[13];
            System.arraycopy(value, 0, firstAudit, 0, firstAudit.length);

            // Bytes 0 to 12 form record 0x02 and bytes 13 to 28 form record 0x01; the list keeps
            // record 0x02 first.
            AuditRecord first = new AuditRecord(0x02L, firstAudit);

            byte[] secondAudit = new byte[16];
            System.arraycopy(value, 13, secondAudit, 0, secondAudit.length);

            AuditRecord second = new AuditRecord(0x01L, secondAudit);

            List<AuditRecord> audits = new ArrayList<>();
            audits.add(first);
            audits.add(second);

            // The current op result byte, or 0 when the AUDIT value is empty, is put in front of
            // the encoded records, so a result stored by CLOSE survives the rewrite.
            int opResult = tagVal.length > 0 ? tagVal[0] : 0x00;

            keyTag.setValue(
                    new ControlResponse(ByteUtils.withPrefix((byte) opResult, new AuditEncoder()
                            .encode(audits))).getRawBytes());
            key.updateKeyTag(keyTag);
        } catch (Exception e) {
            log.error("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the whole AUDIT value with the raw bytes of a ControlResponse built from the
     * written value. A null or empty value throws before the try; later failures are only logged.
     */
    private void updateAudit(byte[] value) {
        if (key == null) {
            throw new ProtocolException("Key wasn't retrieved on initialization");
        }

        if (value == null || value.length < 1) {
            throw new ProtocolException("Invalid audit and opResult size");
        }

        try {
            KeyTag keyTag = key.getKeyTag(new TagId(TagId.AUDIT));
            keyTag.setValue(new ControlResponse(value).getRawBytes());
            key.updateKeyTag(keyTag);
        } catch (Exception e) {
            log.error("JustIN Mobile Protocol layer, updateAudit: " + e.getLocalizedMessage());
        }
    }
}
