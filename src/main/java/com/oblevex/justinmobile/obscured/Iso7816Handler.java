/*
 * Applies ISO 7816-4 APDU framing in front of HceStackCoordinator. It classifies each command as
 * GET RESPONSE, a single request or part of a split request, joins split requests, hands the whole
 * request to the coordinator, and cuts long replies into chunks. A state machine in SELECTED,
 * MULTI_RECV, PROCESS or MULTI_SEND decides what each command may do, and the buffers and
 * chunkSize carry data between transform calls, so commands must arrive in protocol order. Any
 * ProtocolException or event violation resets the coordinator's stack and this layer and answers
 * 6F00.
 */
package com.oblevex.justinmobile.obscured;

import static com.oblevex.justinmobile.obscured.StateMachineBuilder.from;
import static com.oblevex.justinmobile.obscured.StateMachineBuilder.on;

public class Iso7816Handler implements ByteTransformer {
    private Logger logger = LoggerFactory.getLogger(Iso7816Handler.class);

    /**
     * Upper bound on reply bytes per response: 0xFF - 59 = 196, so an Le of 0xFF still gives
     * 196-byte chunks.
     */
    private static final int MAX_CHUNK = 0xFF - 59;
    /**
     * As an int this is -1, the chunkSize value meaning no Le has been read yet.
     */
    private static final byte NO_LENGTH = (byte)0xFF;
    private static final int BYTE_MASK = 0xFF;

    private static final byte ZERO_BYTE = (byte)0x00;

    /**
     * Split requests use CLA 0x10 with INS 0xC2; single requests and GET RESPONSE use CLA 0x00.
     */
    private static final byte MULTI_CLA = (byte)0x10;
    private static final byte MULTI_INS = (byte)0xC2;
    private static final byte GET_RESP_INS = (byte)0xC0;

    /**
     * SELECTED waits for a new request, MULTI_RECV gathers request parts, PROCESS runs the
     * coordinator, and MULTI_SEND hands out the rest of a long reply.
     */
    private enum ProtocolState implements State {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND
    }

    private enum CommandType {
        GET_RESP, SIMPLE_REQ, MULTI_REQ
    }

    private enum ProtocolEvent implements Event {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    /**
     * Empty BaseState subclass; transform reads its state, and resetState and flush set it.
     */
    private class ProtocolStateMachine extends BaseState {
    }

    /**
     * Created once in the constructor and never replaced by this class.
     */
    public HceStackCoordinator hce;

    private ProtocolStateMachine stateMachine;
    /**
     * The whole request handed to the coordinator in PROCESS.
     */
    private byte[] requestBuffer;
    /**
     * Request bytes gathered so far from split parts; cleared once the final part is joined to it.
     */
    private byte[] multiRequestBuffer;
    /**
     * Reply bytes not yet sent, released one chunk per GET RESPONSE in MULTI_SEND.
     */
    private byte[] pendingResponse;

    /**
     * Maximum reply bytes per response, taken from the latest request's Le and capped at
     * MAX_CHUNK.
     */
    private int chunkSize = NO_LENGTH;

    public Iso7816Handler(HceStackDispatcher.StackVersion stackVersion) {
        logger.info("Initializing ISO-7816-4 layer");
        // The machine must exist before resetState runs, because resetState sets its state.
        initStateMachine();
        // Coordinator construction throws ProtocolException when no key retriever exists, and that
        // exception leaves this constructor uncaught.
        hce = new HceStackCoordinator(stackVersion);

        resetState();
        logger.info("ISO-7816-4 layer initialized");
    }

    private void initStateMachine() {
        // The nesting mirrors the flows in transform: SELECTED to MULTI_RECV to PROCESS for split
        // requests, and SELECTED to PROCESS, then back to SELECTED or on to MULTI_SEND and then
        // SELECTED, for replies; onDisconnected leads back to SELECTED.
        @SuppressWarnings("unchecked")
        StateMachine machine = from(ProtocolState.SELECTED)
                .transitions(
                        on(ProtocolEvent.onMultiReq)
                            .to(ProtocolState.MULTI_RECV)
                            .withChildren(
                                on(ProtocolEvent.onSimpleReq)
                                        .to(ProtocolState.PROCESS)
                                        .withChildren(),
                                on(ProtocolEvent.onDisconnected)
                                        .to(ProtocolState.SELECTED)
                                        .withChildren()
                        ),
                        on(ProtocolEvent.onSimpleReq)
                            .to(ProtocolState.PROCESS)
                            .withChildren(
                                on(ProtocolEvent.onSimpleRsp)
                                        .to(ProtocolState.SELECTED)
                                        .withChildren(),
                                on(ProtocolEvent.onMultiRsp)
                                        .to(ProtocolState.MULTI_SEND)
                                            .withChildren(
                                                    on(ProtocolEvent.onSimpleRsp)
                                                            .to(ProtocolState.SELECTED)
                                                            .withChildren(),
                                                    on(ProtocolEvent.onDisconnected)
                                                            .to(ProtocolState.SELECTED)
                                                            .withChildren()
                                            ),
                                on(ProtocolEvent.onDisconnected)
                                        .to(ProtocolState.SELECTED)
                                        .withChildren()
                        )
                ).build(new TransitionHandler());
        stateMachine = new ProtocolStateMachine();
        // Starts the machine on the holder, which transform later reads and triggers events on.
        machine.start(stateMachine);
    }

    @Override
    public byte[] transform(byte[] data) {
        // Reply used if no branch sets one; each branch that ends the loop sets its own.
        byte[] result = errorStatus();
        boolean end = false;

        // Loops again when a request step moves to PROCESS with end false, so one call both parses
        // the request and runs the coordinator. Example: a single request in SELECTED triggers
        // onSimpleReq, and the next pass reaches PROCESS and returns the reply.
        while (!end) {
            ProtocolState state = (ProtocolState)stateMachine.getState();

            try {

                // Reruns on each pass over the same data; the PROCESS branch ignores the result.
                CommandType command = parseCommand(data);
                switch (state) {
                    case PROCESS: {
                        logger.info("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHexString(data));

                        byte[] processed = hce.processCommand(requestBuffer);
                        // Example: with chunkSize 196, a 300-byte reply sends 196 bytes plus 61
                        // 68, keeps 104 bytes pending and moves to MULTI_SEND.
                        if (processed.length > chunkSize) {
                            byte[] buf = new byte[chunkSize];
                            System.arraycopy(processed, 0, buf, 0, chunkSize);

                            pendingResponse = new byte[processed.length - chunkSize];
                            System.arraycopy(processed, chunkSize, pendingResponse, 0, processed.length - chunkSize);
                            result = appendLengthStatus(buf, processed.length - chunkSize);
                            end = true;
                            stateMachine.trigger(ProtocolEvent.onMultiRsp);
                        } else {
                            // The reply fits in one response, so the data plus 9000 ends the
                            // exchange back in SELECTED.
                            result = appendSuccessStatus(processed);
                            end = true;
                            stateMachine.trigger(ProtocolEvent.onSimpleRsp);
                        }

                        logger.info("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHexString(result));
                        break;
                    }
                    case MULTI_RECV:
                        logger.info("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHexString(data));
                        switch (command) {
                            case SIMPLE_REQ:
                                logger.info("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");

                                // Lc sits at byte 4 and the data starts at byte 5; parseCommand
                                // has already checked that the length is Lc + 6.
                                int lc = data[4] & 0xFF;
                                if (lc < 1)
                                    throw new ProtocolException("Invalid Lc size!");

                                // The final part carries Le as its last byte, which sets the reply
                                // chunk size; for example, Le 0x80 gives 128 and Le 0xFF gives
                                // 196.
                                int le = data[data.length - 1] & 0xFF;
                                if (le < 1)
                                    throw new ProtocolException("Invalid Le size!");

                                chunkSize = le < MAX_CHUNK ? le : MAX_CHUNK;

                                // Appends this part to the gathered prefix to form the whole
                                // request.
                                byte[] buf = new byte[lc + multiRequestBuffer.length];
                                System.arraycopy(multiRequestBuffer, 0, buf, 0, multiRequestBuffer.length);
                                System.arraycopy(data, 5, buf, multiRequestBuffer.length, lc);
                                requestBuffer = buf;

                                // Keeps looping, so this same call reaches PROCESS and answers
                                // with the coordinator's reply.
                                end = false;
                                multiRequestBuffer = null;

                                stateMachine.trigger(ProtocolEvent.onSimpleReq);
                                break;
                            case GET_RESP:
                                logger.info("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new ProtocolException("Invalid command!");
                            case MULTI_REQ: {
                                logger.info("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");

                                // A middle part is appended without an Le and acknowledged with
                                // 9000; no event fires, so the state stays MULTI_RECV for the next
                                // part.
                                int lc2 = data[4] & 0xFF;
                                if (lc2 < 1)
                                    throw new ProtocolException("Invalid Lc size!");

                                byte[] buf2 = new byte[lc2 + multiRequestBuffer.length];
                                System.arraycopy(multiRequestBuffer, 0, buf2, 0, multiRequestBuffer.length);
                                System.arraycopy(data, 5, buf2, multiRequestBuffer.length, lc2);

                                result = successStatus();
                                end = true;
                                multiRequestBuffer = buf2;

                                break;
                            }
                        }
                        break;
                    case SELECTED:
                        logger.info("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHexString(data));
                        switch (command) {
                            case SIMPLE_REQ: {
                                logger.info("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");

                                // Le is the last byte; extractData then copies the Lc data bytes.
                                int len = data[data.length - 1] & 0xFF;
                                if (len < 1)
                                  throw new ProtocolException("Invalid Le size!");

                                chunkSize = len < MAX_CHUNK ? len : MAX_CHUNK;
                                requestBuffer = extractData(data);

                                end = false;
                                stateMachine.trigger(ProtocolEvent.onSimpleReq);
                                break;
                            }
                            case GET_RESP:
                                logger.info("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                throw new ProtocolException("Invalid command!");
                            case MULTI_REQ: {
                                logger.info("ISO-7816-4 layer (SELECTED), got MULTI_REQ");

                                int lc = data[4] & 0xFF;
                                if (lc < 1)
                                  throw new ProtocolException("Invalid Lc size!");

                                // First part of a split request; it carries no Le, which comes
                                // with the final single request.
                                multiRequestBuffer = new byte[lc];
                                System.arraycopy(data, 5, multiRequestBuffer, 0, lc);

                                result = successStatus();
                                end = true;
                                stateMachine.trigger(ProtocolEvent.onMultiReq);
                                break;
                            }
                        }
                        break;
                    // Only a GET RESPONSE releases the next chunk of pendingResponse; a new
                    // request here ends in 6F00 and a reset.
                    case MULTI_SEND:
                        logger.info("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHexString(data));
                        if (command != CommandType.GET_RESP)
                            throw new ProtocolException("Invalid command!");
                        // We have pendingResponse as data

                        if (pendingResponse.length > chunkSize) {
                            // Another full chunk; status 61 reports how many bytes remain, clamped
                            // to 0xFF by appendLengthStatus when above 255.
                            byte[] buf2 = new byte[chunkSize];
                            System.arraycopy(pendingResponse, 0, buf2, 0, chunkSize);

                            byte[] nextPendingResponse = new byte[pendingResponse.length - chunkSize];
                            System.arraycopy(pendingResponse, chunkSize, nextPendingResponse, 0, pendingResponse.length - chunkSize);
                            result = appendLengthStatus(buf2, pendingResponse.length - chunkSize);
                            end = true;
                            pendingResponse = nextPendingResponse;
                        } else {
                            // The last chunk ends with 9000 and returns to SELECTED.
                            result = appendSuccessStatus(pendingResponse);
                            end = true;
                            stateMachine.trigger(ProtocolEvent.onSimpleRsp);
                        }

                        logger.info("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHexString(result));
                        break;
                }
            } catch (EventViolationException eventEx) {
                logger.error("ISO-7816-4 layer, event logic violation: " + eventEx.getLocalizedMessage());
                // Both handlers drop the coordinator's stack, clear this layer's buffers and
                // chunkSize, and end the call with 6F00.
                hce.resetStack();
                resetState();
                result = errorStatus();
                end = true;
            } catch (ProtocolException procEx) {
                logger.error("ISO-7816-4 layer, runtime exception: " + procEx.getLocalizedMessage());
                hce.resetStack();
                resetState();
                result = errorStatus();
                end = true;
            }
        }

        return result;
    }

    @Override
    public void flush() {
        logger.warn("ISO-7816-4 layer, performing full-stack cleanUp");

        hce.resetStack();
        // Returns to SELECTED but leaves requestBuffer, multiRequestBuffer, pendingResponse and
        // chunkSize unchanged.
        stateMachine.setState(ProtocolState.SELECTED);
    }

    @Override
    public void release() {
        // Makes the coordinator report the outcome to the user's result callback.
        hce.onComplete();
    }

    @Override
    public void setDefaultErrorCode(int errorCode) {
        hce.setDefaultErrorCode(errorCode);
    }

    private void resetState(){
        stateMachine.setState(ProtocolState.SELECTED);
        multiRequestBuffer = null;
        pendingResponse = null;
        // Back to -1 until the next request supplies an Le.
        chunkSize = NO_LENGTH;
    }

    // Classifies an APDU as GET RESPONSE, simple request or multi-part request, validating its header
    private CommandType parseCommand(byte[] data) {
        // Five bytes is the smallest header: CLA, INS, P1, P2 and one length byte.
        if (data.length < 5)
            throw new ProtocolException("Invalid ISO-7816-4 packet length");

        if (data[0] ==  ZERO_BYTE) {
            // GET RESPONSE needs P1 and P2 to be zero and a nonzero Le in byte 4.
            if (data[1] == GET_RESP_INS) {
              if (data[2] != 0)
                throw new ProtocolException("Invalid ISO-7816-4 GET_REST P1 byte");

              if (data[3] != 0)
                throw new ProtocolException("Invalid ISO-7816-4 GET_REST P2 byte");

                int len = data[4] & 0xFF;
              if (len < 1)
                  throw new ProtocolException("Invalid ISO-7816-4 GET_REST Le byte");

              return CommandType.GET_RESP;
            } else {
                // Any other INS under CLA 0x00 is a single request made of the header, Lc data
                // bytes and a trailing Le. Example: 00 01 00 00 02 xx yy 10 has length 8 = 2 + 6.
                int len = data[4] & 0xFF;
                if (len < 1)
                    throw new ProtocolException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                if (data.length == len + 6) {
                    return CommandType.SIMPLE_REQ;
                } else {
                    throw new ProtocolException("Unknown ISO-7816-4 command");
                }
            }
        } else if (data[0] ==  MULTI_CLA) {
            if (data[1] != MULTI_INS)
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ INS byte");
            if (data[2] != 0)
              throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P1 byte");

            if (data[3] != 0)
              throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ P2 byte");

            int len = data[4] & 0xFF;
            if (len < 1)
              throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ Lc byte");

            // Split parts carry no Le, so the length must be exactly Lc + 5.
            if (data.length == len + 5) {
              return CommandType.MULTI_REQ;
            } else {
                throw new ProtocolException("Invalid ISO-7816-4 MULTI_REQ packet length");
            }
        } else {
            throw new ProtocolException("Invalid ISO-7816-4 packet");
        }
    }

  private byte[] appendSuccessStatus(byte[] bytes) {
      byte[] status = new byte[] { (byte)0x90, (byte)0x00 };
      byte[] result = new byte[bytes.length + status.length];
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      System.arraycopy(status, 0, result, bytes.length, status.length);
      return result;
  }

  private byte[] appendLengthStatus(byte[] bytes, int length) {
      // Status 61 holds one length byte, so remainders above 255 are reported as 0xFF.
      if (length > 0xFF)
          length = NO_LENGTH;

      byte[] status = new byte[] { (byte)0x61, (byte)length };
      byte[] result = new byte[bytes.length + status.length];
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      System.arraycopy(status, 0, result, bytes.length, status.length);
      return result;
  }

  private byte[] successStatus() {
      return new byte[] { (byte)0x90, (byte)0x00 };
  }

  private byte[] errorStatus() {
      return new byte[] { (byte)0x6F, (byte)0x00 };
  }

  /**
   * Static, unlike the other status builders, so it can be called without an instance; it returns
   * 66 00.
   */
  public static byte[] failureStatus() {
        return new byte[] {(byte) 0x66, (byte) 0x00};
  }

  /**
   * Copies the Lc data bytes that start at offset 5.
   */
  private byte[] extractData(byte[] data) {
      if (data.length < 6)
          throw new ProtocolException("Trying to extract data but it's not long enough to have data!");

      int len = data[4] & BYTE_MASK;
      if (len < 1)
          throw new ProtocolException("Trying to extract data but size is invalid!");

      byte[] result = new byte[len];
      System.arraycopy(data, 5, result, 0, len);
      return result;
  }
}
