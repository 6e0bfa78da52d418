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
     * @param message the message.
     */
    void debug(@NonNull String message);

    /**
     * Log an exception (throwable) at the INFO level.
     *
     * @param message the message.
     * @param throwable the exception.
     */
    void info(@NonNull String message, @NonNull Throwable throwable);

    /**
     * Log a message at the INFO level.
     *
     * @param message the message.
     */
    void info(@NonNull String message);

    /**
     * Log an exception (throwable) at the WARN level.
     *
     * @param message the message.
     * @param throwable the exception.
     */
    void warn(@NonNull String message, @NonNull Throwable throwable);

    /**
     * Log a message at the ERROR level.
     *
     * @param message the message.
     */
    void error(@NonNull String message);

    /**
     * Log an exception (throwable) at the ERROR level.
     *
     * @param message the message.
     * @param throwable the exception.
     */
    void error(@NonNull String message, @NonNull Throwable throwable);

    /**
     * Log a message at the WARN level.
     *
     * @param message the message.
     */
    void warn(@NonNull String message);

    /**
     * Log an exception (throwable) at the DEBUG level.
     *
     * @param message the message.
     * @param throwable the exception.
     */
    void debug(@NonNull String message, @NonNull Throwable throwable);
}
