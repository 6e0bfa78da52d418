package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

/**
 * Internal logger interface.
 */
public interface Logger {

    /**
     * Set the name of the logger.
     *
     * @param name the name of the logger, must never be <code>null</code>.
     */
    void setName(@NonNull String name);

    /**
     * Retrieve the name of the logger.
     *
     * @return the name of the logger or <code>null</code>
     */
    @NonNull
    String getName();

    /**
     * Log a message at the DEBUG level.
     *
     * @param arg0 the message.
     */
    void debug(@NonNull String arg0);

    /**
     * Log an exception (throwable) at the INFO level.
     *
     * @param arg0 the message.
     * @param arg1 the exception.
     */
    void info(@NonNull String arg0, @NonNull Throwable arg1);

    /**
     * Log a message at the INFO level.
     *
     * @param arg0 the message.
     */
    void info(@NonNull String arg0);

    /**
     * Log an exception (throwable) at the WARN level.
     *
     * @param arg0 the message.
     * @param arg1 the exception.
     */
    void warn(@NonNull String arg0, @NonNull Throwable arg1);

    /**
     * Log a message at the ERROR level.
     *
     * @param arg0 the message.
     */
    void error(@NonNull String arg0);

    /**
     * Log an exception (throwable) at the ERROR level.
     *
     * @param arg0 the message.
     * @param arg1 the exception.
     */
    void error(@NonNull String arg0, @NonNull Throwable arg1);

    /**
     * Log a message at the WARN level.
     *
     * @param arg0 the message.
     */
    void warn(@NonNull String arg0);

    /**
     * Log an exception (throwable) at the DEBUG level.
     *
     * @param arg0 the message.
     * @param arg1 the exception.
     */
    void debug(@NonNull String arg0, @NonNull Throwable arg1);
}
