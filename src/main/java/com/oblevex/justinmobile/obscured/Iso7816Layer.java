package com.oblevex.justinmobile.obscured;

/**
 * The ISO 7816 layer implementation.
 * This layer is in charge of handling the relevant ISO 7816 commands in order to trap them and handle
 * the multi part command mechanism or split big outgoing data.
 *
 */
public class Iso7816Layer implements ByteTransformer {

    private final Logger log = LoggerFactory.getLogger(Iso7816Layer.class);

    /**
     * GET_RESP is 00 C0 00 00 Le. SIMPLE_REQ is any other INS under CLA 00, carrying Lc, data and
     * Le. MULTI_REQ is 10 C2 00 00 Lc with data but no Le.
     */
    enum Command {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }


    /**
     * The maximum Le byte value that we support.
     */
    private static final int MAX_LE = 196;

    /**
     * The mask for handling a byte.
     */
    private static final int BYTE_MASK = 0xFF;

    /**
     * The generic zero byte.
     */
    private static final byte ZERO_BYTE = (byte) 0x00;

    /**
     * The ISO 7816 CLA byte value for multi-part command.
     */
    private static final byte MULTI_CLA = (byte) 0x10;

    /**
     * The ISO 7816 INS byte value for multi-part command.
     */
    private static final byte MULTI_INS = (byte) 0xC2;

    /**
     * The INS byte for GET RESPONSE commands.
     */
    private static final byte GET_RESP_INS = (byte) 0xC0;

    /**
     * Marker value for an unset length.
     */
    private static final byte UNSET_LENGTH = -1;

    /**
     * The internal transport for sending data upstream.
     */
    public HceStackCoordinator transport;

    /**
     * The internal state machine.
     */
    private StateMachineContext stateMachine;

    /**
     * Keeps the expected length of the response APDU. It is parsed from the Le byte and then set here.
     * When outgoing data is bigger than the responseLength, the data is split and the remainder data will
     * go in the remainderData array.
     */
    private int responseLength = UNSET_LENGTH;

    /**
     * This data array will hold the accumulated data from MULTI_REQ commands.
     */
    private byte[] pendingData;

    /**
     * Holds the remainder of data that was not sent to the GET_RESPONSE and must be sent back to reader.
     */
    private byte[] remainderData;

    /**
     * Holds the entire request data received to pass it to the transport. This data is assembled from
     * the contents of a SIMPLE_REQ or of a SIMPLE_REQ after several MULTI_REQ.
     */
    private byte[] requestData;

    public Iso7816Layer(HceStackDispatcher.StackVersion stackVersion) {

        this.log.debug("Initializing ISO-7816-4 layer");

        // Must run before resetState, which calls setState on the machine created here.
        this.configureStateMachine();

        // Create the transport for this stack version.
        this.transport = new HceStackCoordinator(stackVersion);

        // At the beginning it's either a simple command or a multi-part.
        // Initialize state.
        this.resetState();

        this.log.debug("ISO-7816-4 layer initialized");

    }

    /**
     * SELECTED goes to MULTI_RECV on the first MULTI_REQ, or to PROCESS on a SIMPLE_REQ.
     * MULTI_RECV goes to PROCESS on the closing SIMPLE_REQ. PROCESS returns to SELECTED or moves
     * to MULTI_SEND depending on whether the response fits. onDisconnected returns the other
     * states to SELECTED. Later MULTI_REQ parts and later chunks fire no event, so they stay in
     * MULTI_RECV or MULTI_SEND.
     */
    private void configureStateMachine() {

        // @formatter:off

        final ChoiceSpecification spec = StateBuilder.state(State.SELECTED)
                .then(new Transition[]{
                        // SELECTED
                        StateBuilder.on(Event.onMultiReq)
                                .goTo(State.MULTI_RECV)
                                .then(
                                        // MULTI_RECV
                                        StateBuilder.on(Event.onSimpleReq)
                                                .goTo(State.PROCESS)
                                                .then(),

                                        // MULTI_RECV -> SELECTED
                                        StateBuilder.on(Event.onDisconnected)
                                                .goTo(State.SELECTED)
                                                .then()
                                ),

                        // SELECTED
                        StateBuilder.on(Event.onSimpleReq)
                                .goTo(State.PROCESS)
                                .then(
                                        // PROCESS
                                        StateBuilder.on(Event.onSimpleRsp)
                                                .goTo(State.SELECTED)
                                                .then(),

                                        // PROCESS
                                        StateBuilder.on(Event.onMultiRsp)
                                                .goTo(State.MULTI_SEND)
                                                .then(
                                                        // MULTI_SEND
                                                        StateBuilder.on(Event.onSimpleRsp)
                                                                .goTo(State.SELECTED)
                                                                .then(),

                                                        // MULTI_SEND -> SELECTED
                                                        StateBuilder.on(Event.onDisconnected)
                                                                .goTo(State.SELECTED)
                                                                .then()
                                                ),

                                        // PROCESS -> SELECTED
                                        StateBuilder.on(Event.onDisconnected)
                                                .goTo(State.SELECTED)
                                                .then()
                                )
                })
                .withAction(new EmptyAction());

        // @formatter:on

        this.stateMachine = new StateMachineContext();

        spec.applyTo(this.stateMachine);

    }

    /**
     * Called after any failure. It drops a partly received request and any unsent response chunks,
     * so the reader must restart the exchange from SELECTED. requestData is left as is and is
     * rewritten by the next request.
     */
    private void resetState() {

        // Put this state machine in selected state.
        this.stateMachine.setState(State.SELECTED);

        // Force these values to null.
        this.pendingData = null;
        this.remainderData = null;

        // Make the response size be unset.
        this.responseLength = UNSET_LENGTH;

    }

    /**
     * Only classifies the packet and checks its header and lengths. Callers then read Lc, Le and
     * data from the same array and rely on these length checks to stay in bounds. Any mismatch
     * throws StackException, which transform turns into an error status and a reset.
     */
    private Command parseCommand(final byte[] data) {

        // Five bytes is the shortest form handled: CLA, INS, P1, P2 and one length byte.
        if (data.length < 5) {
            throw new StackException("Invalid ISO-7816-4 packet length");
        }

        if (data[0] == ZERO_BYTE) {

            if (data[1] == GET_RESP_INS) {
                if (data[2] == ZERO_BYTE) {
                    if (data[3] == ZERO_BYTE) {
                        // For GET RESPONSE the fifth byte is Le. Zero is rejected, and no bytes
                        // after it are checked.
                        if ((data[4] & BYTE_MASK) >= 1) {
                            return Command.GET_RESP;
                        } else {
                            throw new StackException("Invalid ISO-7816-4 GET_REST Le byte");
                        }
                    } else {
                        throw new StackException("Invalid ISO-7816-4 GET_REST P2 byte");
                    }
                } else {
                    throw new StackException("Invalid ISO-7816-4 GET_REST P1 byte");
                }
            } else {
                // Simple command found
                final int lc = data[4] & BYTE_MASK;
                // The total must be 5 header bytes, Lc data bytes and a trailing Le. For example,
                // Lc 0x10 needs exactly 22 bytes.
                if (lc >= 1) {
                    // The packet length should coincide.
                    if (data.length == lc + 6) {
                        return Command.SIMPLE_REQ;
                    } else {
                        throw new StackException("Unknown ISO-7816-4 command");
                    }
                } else {
                    throw new StackException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                }
            }

        } else if (data[0] == MULTI_CLA) {

            // Only MULTI_REQ uses this CLA.
            if (data[1] == MULTI_INS) {
                if (data[2] == ZERO_BYTE) {
                    if (data[3] == ZERO_BYTE) {
                        final int lc = data[4] & BYTE_MASK;
                        // MULTI_REQ has no trailing Le, so Lc 0x10 needs exactly 21 bytes.
                        if (lc >= 1) {
                            // The packet length should coincide.
                            if (data.length == lc + 5) {
                                return Command.MULTI_REQ;
                            } else {
                                throw new StackException("Invalid ISO-7816-4 MULTI_REQ packet length");
                            }
                        } else {
                            throw new StackException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
                        }
                    } else {
                        throw new StackException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
                    }
                } else {
                    throw new StackException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
                }
            } else {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ INS byte");
            }

        } else {
            throw new StackException("Invalid ISO-7816-4 packet");
        }


    }

    /**
     * Appends 90 00, the ISO 7816 success word. An empty array gives just the two status bytes.
     */
    private byte[] appendSuccessStatus(final byte[] data) {
        final byte[] okStatus = new byte[2];
        okStatus[0] = (byte) 0x90;
        okStatus[1] = (byte) 0x00;
        byte[] dataWithStatus = new byte[data.length + okStatus.length];
        System.arraycopy(data, 0, dataWithStatus, 0, data.length);
        System.arraycopy(okStatus, 0, dataWithStatus, data.length, okStatus.length);
        return dataWithStatus;
    }

    private byte[] appendStatusWithLength(final byte[] data, int remainingLength) {

        // SW2 holds one byte, so any larger remainder is reported as 0xFF, which is -1 cast to
        // byte. Example: 304 bytes left gives 61 FF, and 108 left gives 61 6C.
        if (remainingLength > 0xFF) {
            // The remaining length byte becomes 0xFF
            remainingLength = 0xFF;
        }

        final byte[] responsePacketStatus = new byte[2];
        // 61 XX tells the reader that XX more response bytes can be fetched with GET RESPONSE.
        responsePacketStatus[0] = (byte) 0x61;
        responsePacketStatus[1] = (byte) remainingLength;
        byte[] dataWithStatus = new byte[data.length + responsePacketStatus.length];
        System.arraycopy(data, 0, dataWithStatus, 0, data.length);
        System.arraycopy(responsePacketStatus, 0, dataWithStatus, data.length, responsePacketStatus.length);
        return dataWithStatus;

    }

    private byte[] successStatus() {
        byte[] result = new byte[2];
        result[0] = (byte) 0x90;
        result[1] = (byte) 0x00;
        return result;
    }

    private byte[] errorStatus() {
        byte[] result = new byte[2];
        result[0] = (byte) 0x6F;
        result[1] = (byte) 0x00;
        return result;
    }

    public static byte[] unknownErrorStatus() {
        byte[] result = new byte[2];
        result[0] = (byte) 0x66;
        result[1] = (byte) 0x00;
        return result;
    }

    /**
     * Returns the Lc bytes starting at offset 5. The bounds rely on parseCommand having matched
     * the packet length to Lc.
     */
    private byte[] extractData(final byte[] rawPacket) {
        // Extract size value from rawPacket
        if (rawPacket.length >= 6) {
            final int dataSize = rawPacket[4] & BYTE_MASK;
            if (dataSize >= 1) {
                byte[] extractedData = new byte[dataSize];
                System.arraycopy(rawPacket, 5, extractedData, 0, dataSize);
                return extractedData;
            } else {
                throw new StackException("Trying to extract data but size is invalid!");
            }
        } else {
            throw new StackException("Trying to extract data but it's not long enough to have data!");
        }

    }

    @Override
    public byte[] transform(final byte[] inputData) {

        // Every path that ends the loop overwrites this value.
        byte[] outputData = errorStatus();
        boolean complete = false;

        // Loops so that a completed request is answered in the same call. The first pass (a
        // SIMPLE_REQ in SELECTED, or the closing part in MULTI_RECV) fires onSimpleReq, and the
        // second pass runs PROCESS and builds the reply.
        while (!complete) {

            final State state = (State) this.stateMachine.getState();

            try {

                // Reparsed on every pass from the same input. A malformed packet fails here in any
                // state, but in PROCESS the command kind is not consulted.
                final Command cmd = this.parseCommand(inputData);

                switch (state) {

                    // Initial state, we either receive a SIMPLE_REQ or MULTI_REQ.
                    case SELECTED:

                        this.log.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHex(inputData));

                        switch (cmd) {
                            case SIMPLE_REQ:
                                this.log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Set our expected Le and move to PROCESS state.

                                // Take last byte from data as Le.
                                final int le = inputData[inputData.length - 1] & BYTE_MASK;
                                // Le 0 is rejected and larger values are capped, so Le 255 gives a
                                // responseLength of 196.
                                if (le >= 1) {
                                    // Cap the response length at MAX_LE.
                                    this.responseLength = Math.min(le, MAX_LE);
                                } else {
                                    throw new StackException("Invalid Le size!");
                                }

                                // Extract the request data field.
                                this.requestData = this.extractData(inputData);

                                // Move to PROCESS, handled on the next loop iteration.
                                this.stateMachine.fire(Event.onSimpleReq);
                                break;
                            case MULTI_REQ:
                                this.log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // Start accumulating the multi-part request data.

                                final int lc = inputData[4] & BYTE_MASK;
                                // MULTI_REQ parts carry no Le; responseLength comes from the
                                // closing SIMPLE_REQ.
                                if (lc >= 1) {
                                    this.pendingData = new byte[lc];
                                    System.arraycopy(inputData, 5, this.pendingData, 0, lc);
                                } else {
                                    throw new StackException("Invalid Lc size!");
                                }

                                // Tell the upstream that this part was stored.
                                outputData = this.successStatus();

                                // Fired only for the first part; later parts stay in MULTI_RECV
                                // without an event.
                                this.stateMachine.fire(Event.onMultiReq);

                                // Respond now and wait for the next part.
                                complete = true;
                                break;
                            case GET_RESP:
                                // We couldn't have this in initial state. Something is wrong.
                                this.log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                // GET_RESP is served only while a split response is pending in
                                // MULTI_SEND.
                                throw new StackException("Invalid command!");
                        }

                        break;

                    // We are in the middle of receiving several parts of the command.
                    case MULTI_RECV:

                        this.log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHex(inputData));

                        switch (cmd) {

                            case SIMPLE_REQ:
                                this.log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");

                                // Take Lc from rawPacket and store
                                final int lc = inputData[4] & BYTE_MASK;
                                if (lc >= 1) {

                                    // Take last byte from rawPacket as Le.
                                    final int le = inputData[inputData.length - 1] & BYTE_MASK;
                                    if (le >= 1) {

                                        // Cap the response length at MAX_LE.
                                        this.responseLength = Math.min(le, MAX_LE);

                                        // The full request is the earlier parts followed by this
                                        // data. For example, parts of 100 and 150 bytes closed by
                                        // 20 bytes give 270 bytes.
                                        byte[] fullRequestData = new byte[lc + pendingData.length];

                                        // Copy pending data first
                                        System.arraycopy(pendingData, 0, fullRequestData, 0, pendingData.length);

                                        // Copy the data field from this last SIMPLE_REQ.
                                        System.arraycopy(inputData, 5, fullRequestData, pendingData.length, lc);

                                        // Assign the full data for this entire request.
                                        this.requestData = fullRequestData;

                                        // Drop the accumulated parts.
                                        this.pendingData = null;

                                        // Put the state machine into the processing state.
                                        this.stateMachine.fire(Event.onSimpleReq);
                                        // Left incomplete so the next pass runs PROCESS with the
                                        // assembled request and answers this same command.
                                        complete = false;

                                    } else {
                                        throw new StackException("Invalid Le size!");
                                    }

                                } else {
                                    throw new StackException("Invalid Lc size!");
                                }

                                break;
                            case MULTI_REQ:
                                this.log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");

                                final int multiLc = inputData[4] & BYTE_MASK;
                                if (multiLc >= 1) {

                                    // pendingData is set here because MULTI_RECV is entered only
                                    // after the first MULTI_REQ stored it.
                                    byte[] multiReqData = new byte[multiLc + this.pendingData.length];
                                    System.arraycopy(this.pendingData, 0, multiReqData, 0, this.pendingData.length);

                                    System.arraycopy(inputData, 5, multiReqData, this.pendingData.length, multiLc);

                                    // Tell the upstream that this part was stored.
                                    outputData = this.successStatus();

                                    this.pendingData = multiReqData;

                                    // Keep accumulating and acknowledge this part.
                                    complete = true;

                                } else {
                                    throw new StackException("Invalid Lc size!");
                                }

                                break;
                            case GET_RESP:
                                this.log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                // Not allowed to have this, we are in full multi-part mode.
                                throw new StackException("Invalid command!");
                        }

                        break;

                    // Pass the full request to the transport and respond, splitting the response if needed.
                    case PROCESS:

                        this.log.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHex(inputData));

                        // Runs once per full request; its response is then cut into chunks of
                        // responseLength.
                        final byte[] fullResponse = this.transport.processCommand(this.requestData);

                        // Strictly greater, so a response of exactly responseLength bytes goes out
                        // whole with 90 00. Example: a 500-byte response with responseLength 196
                        // sends 196 bytes with 61 FF and keeps 304.
                        if (fullResponse.length > this.responseLength) {

                            final byte[] firstChunk = new byte[this.responseLength];

                            System.arraycopy(fullResponse, 0, firstChunk, 0, this.responseLength);

                            // Keep the rest of the response for the following GET RESPONSE commands.
                            this.remainderData = new byte[fullResponse.length - this.responseLength];
                            System.arraycopy(fullResponse, this.responseLength, this.remainderData, 0, fullResponse.length - this.responseLength);

                            // Respond with the first chunk and the remaining length.
                            outputData = this.appendStatusWithLength(firstChunk, fullResponse.length - this.responseLength);

                            // Move the state machine forward.
                            this.stateMachine.fire(Event.onMultiRsp);

                        } else {

                            // Respond with the whole response.
                            outputData = this.appendSuccessStatus(fullResponse);

                            // Move the state machine forward.
                            this.stateMachine.fire(Event.onSimpleRsp);

                        }

                        // The response is ready.
                        complete = true;

                        this.log.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHex(outputData));

                        break;

                    // The reader requested chunks of the remaining response, already loaded.
                    case MULTI_SEND:

                        this.log.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHex(inputData));

                        // Only GET_RESP may follow a split response; a new request here is refused.
                        if (cmd != Command.GET_RESP) {
                            throw new StackException("Invalid command!");
                        }

                        // Send the next chunk of the remaining response.
                        if (this.remainderData.length > this.responseLength) {

                            final byte[] nextChunk = new byte[this.responseLength];

                            System.arraycopy(this.remainderData, 0, nextChunk, 0, this.responseLength);

                            // Keep what is left after this chunk.
                            final byte[] newRemainingData = new byte[this.remainderData.length - this.responseLength];
                            System.arraycopy(this.remainderData, this.responseLength, newRemainingData, 0, this.remainderData.length - this.responseLength);

                            // Respond with this chunk and the remaining length.
                            outputData = this.appendStatusWithLength(nextChunk, this.remainderData.length - this.responseLength);

                            // Assigned only after the status is built, because that status is
                            // computed from the length before this chunk was removed.
                            this.remainderData = newRemainingData;

                            // At this stage we're still in multi send.

                        } else {

                            // Respond with the last chunk.
                            outputData = this.appendSuccessStatus(this.remainderData);

                            // We sent the last piece of the response, nothing else on the remainder data
                            this.stateMachine.fire(Event.onSimpleRsp);
                        }

                        this.log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHex(outputData));

                        complete = true;
                        break;
                }

            } catch (final ReaderException e) {

                // Both failure kinds end the same way: the transport is cleaned, buffers and state
                // are reset, and the reader gets 6F 00 for this command.
                this.log.error("ISO-7816-4 layer, event logic violation: " + e.getLocalizedMessage());

                // Something bad happened, cleanUp everything and get ready for the next attempt!
                this.transport.resetStack();
                this.resetState();
                complete = true;
                outputData = this.errorStatus();

            } catch (final StackException e) {

                this.log.error("ISO-7816-4 layer, runtime exception: " + e.getLocalizedMessage());

                // Something bad happened, cleanUp everything and get ready for the next attempt!
                this.transport.resetStack();
                this.resetState();
                complete = true;
                outputData = this.errorStatus();

            }

        }

        return outputData;

    }

    /**
     * SELECTED waits for a new request, MULTI_RECV gathers MULTI_REQ parts, and MULTI_SEND serves
     * the remaining chunks. PROCESS is entered and left within a single transform call.
     */
    enum State implements MachineState {
        SELECTED,
        MULTI_RECV,
        PROCESS,
        MULTI_SEND
    }

    private enum Event implements MachineEvent {
        onDisconnected,
        onSelect,
        onMultiReq,
        onSimpleReq,
        onMultiRsp,
        onSimpleRsp
    }

    /**
     * Returns to SELECTED and cleans the transport but keeps the buffers and responseLength. The
     * next request from SELECTED rewrites the ones it uses.
     */
    @Override
    public void flush() {
        this.log.info("ISO-7816-4 layer, performing full-stack cleanUp");
        this.transport.resetStack();
        this.stateMachine.setState(State.SELECTED);
    }

    @Override
    public void release() {
        this.transport.onComplete();
    }

    @Override
    public void setDefaultErrorCode(int errorCode) {
        this.transport.setDefaultErrorCode(errorCode);
    }

    private class StateMachineContext extends MachineContext {

        private StateMachineContext() {
            super();
        }

    }

}
