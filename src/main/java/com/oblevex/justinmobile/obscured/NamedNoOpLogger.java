/*
 * Logger that keeps a name but discards every message and throwable; each level method has an
 * empty body.
 */
package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

public class NamedNoOpLogger implements Logger {

    /**
     * Holds an empty string until setName is called, so a fresh instance returns a non-null name
     * from getName.
     */
    private String name = "";

    @Override
    public void setName(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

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
