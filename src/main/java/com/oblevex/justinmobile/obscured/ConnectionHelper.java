package com.oblevex.justinmobile.obscured;

/**
 * The session of one reader task; cancelled when the task is.
 */
public class ConnectionHelper {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
