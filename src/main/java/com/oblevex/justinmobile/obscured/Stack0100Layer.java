/*
 * Builds a LinkLayer from the coordinator and frame output, puts a FrameEncoder on that link
 * layer, and forwards each encode call to the encoder.
 */
package com.oblevex.justinmobile.obscured;

public class Stack0100Layer implements StackLayer {
	private final Logger log = LoggerFactory.getLogger(Stack0100Layer.class);
	private final FrameEncoder frameEncoder;
	private final LinkLayer linkLayer;

	public Stack0100Layer(Coordinator coordinator, FrameOutput frameOutput) {
		log.debug("Initializing JustinStack0100 layer");
		linkLayer = new LinkLayer(coordinator,frameOutput);
		frameEncoder = new FrameEncoder(linkLayer);
		log.debug("JustinStack0100 layer initialized");
	}

	@Override
	public byte[] encode(byte[] frame) {
		return frameEncoder.encodeFrame(frame);
	}
}
