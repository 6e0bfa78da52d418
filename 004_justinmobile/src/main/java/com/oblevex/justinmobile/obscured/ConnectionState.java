package com.oblevex.justinmobile.obscured;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The connected and running flags are held in AtomicBoolean, so reads and writes from different
 * threads see the latest value. Both start false.
 */
public class ConnectionState {

    private final Logger logger = LoggerFactory.getLogger(ConnectionState.class);

    private final AtomicBoolean connected = new AtomicBoolean();

    private final AtomicBoolean running = new AtomicBoolean();

    public boolean isConnected() {
        return connected.get();
    }

    public void setConnected(final boolean connected) {
        logger.debug("SetConnected: " + connected);
        this.connected.set(connected);
    }

    public boolean isRunning() {
        return running.get();
    }

    public void setRunning(final boolean running) {
        logger.debug("SetRunning: " + running);
        this.running.set(running);
    }
}
