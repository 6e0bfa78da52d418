/*
 * Executor that hands every task to one worker thread, so tasks run one at a time in the order
 * submitted.
 */
package com.oblevex.justinmobile.obscured;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Single threaded executor.
 */
public class SingleThreadExecutor implements Executor {

    private Executor delegate = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
