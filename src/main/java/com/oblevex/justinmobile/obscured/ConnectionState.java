/*
 * Two thread-safe flags, connected and running, shared between a key handler and whatever holds
 * the same instance. Both start false, and each change is logged at debug level.
 */
package com.oblevex.justinmobile.obscured;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionState {
	private Logger log = LoggerFactory.getLogger(ConnectionState.class);

	private AtomicBoolean connected;
	private AtomicBoolean running;

	public ConnectionState() {
		connected = new AtomicBoolean();
		running = new AtomicBoolean();
	}

	public boolean isConnected() {
		return connected.get();
	}

	public void setConnected(boolean connected) {
		log.debug("SetConnected: " + connected);

		this.connected.set(connected);
	}

	public boolean isRunning() {
		return running.get();
	}

	public void setRunning(boolean running) {
		log.debug("SetRunning: " + running);

		this.running.set(running);
	}

}
