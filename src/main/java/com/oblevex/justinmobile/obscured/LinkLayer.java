package com.oblevex.justinmobile.obscured;

/**
 * The command layer of the 0100 stack (OPEN, READ TAG, WRITE TAG, CLOSE on the key's tags), with
 * the session as its coordinator and key source.
 */
public class LinkLayer extends JustinProtocolLayer {

    public LinkLayer(Coordinator coordinator, FrameOutput frameOutput) {
        super(coordinator, frameOutput);
    }
}
