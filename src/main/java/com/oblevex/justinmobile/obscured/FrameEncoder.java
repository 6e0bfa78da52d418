package com.oblevex.justinmobile.obscured;

/**
 * The secure framing of the 0100 stack around its {@link LinkLayer}.
 */
public class FrameEncoder extends SspLayer {

    public FrameEncoder(LinkLayer linkLayer) {
        super(linkLayer);
    }

    public byte[] encodeFrame(byte[] frame) {
        return processPacket(frame);
    }
}
