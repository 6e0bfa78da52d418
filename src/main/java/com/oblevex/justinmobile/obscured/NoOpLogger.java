/*
 * Serves as the logger LoggerFactory hands out for every class or name, so all logging in the
 * shown code ends here and produces no output.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

/**
 * Discards every call, and setName is ignored, so the logger holds no state and one instance can
 * be shared.
 */
public class NoOpLogger implements Logger {

    @Override
    public void setName(@NonNull String name) {

    }

    @NonNull
    @Override
    public String getName() {
        // Returns an empty string whatever name was set, so every NoOpLogger reports the same
        // empty name.
        return "";
    }

    /**
     * Callers still build their message strings before calling, as MapTiles.setMyLocationEnabled
     * does with its concatenation, even though nothing is logged.
     */
    @Override
    public void debug(@NonNull String msg) {
    }

    @Override
    public void info(@NonNull String message, @NonNull Throwable throwable) {
    }

    @Override
    public void info(@NonNull String message) {
    }

    @Override
    public void warn(@NonNull String message, @NonNull Throwable throwable) {
    }

    @Override
    public void error(@NonNull String message) {
    }

    @Override
    public void error(@NonNull String message, @NonNull Throwable throwable) {
    }

    @Override
    public void warn(@NonNull String message) {
    }

    @Override
    public void debug(@NonNull String message, @NonNull Throwable throwable) {
    }
}
