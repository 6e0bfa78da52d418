/*
 * Builds the protocol layer from the HCE channel and key selector, wraps it in an SspLayer, and
 * passes each incoming APDU to that layer, returning its bytes as the reply.
 */
package com.oblevex.justinmobile.obscured;

public class JustinStack0100 implements ApduProcessor {
    private Logger log = LoggerFactory.getLogger(JustinStack0100.class);

    private SspLayer protocolStack;
    private JustinProtocolLayer protocolLayer;

    public JustinStack0100(HceCallback channel, KeySelector keySelector) {
        log.info("Initializing JustinStack0100 layer");
        protocolLayer = new JustinProtocolLayer(channel, keySelector);
        protocolStack = new SspLayer(protocolLayer);
        log.info("JustinStack0100 layer initialized");
    }

    @Override
    public byte[] process(byte[] apdu) {
        return protocolStack.processPacket(apdu);
    }
}
