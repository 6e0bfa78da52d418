/*
 * Runs tasks on the caller's thread; tasks submitted during a run are queued for the outer call's
 * loop.
 */
package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private ArrayList<Runnable> tasks = new ArrayList<>();
    private boolean active = false;

    @Override
    public void execute(final Runnable r) {
        tasks.add(r);
        if (active == false) {
            while (tasks.size() > 0) {
                // Takes the newest task first, so tasks B then C queued during A run as C, then B.
                Runnable task = tasks.remove(tasks.size() - 1);
                active = true;
                try {
                    task.run();
                } finally {
                    active = false;
                }
            }
        }
    }

}
