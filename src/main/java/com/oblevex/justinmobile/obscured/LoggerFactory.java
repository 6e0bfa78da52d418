/*
 * Hands out loggers. getLogger derives a tag from the class's simple name through LogTag and
 * passes it to getNamedLogger, which returns a new NoOpLogger on each call without using the name.
 */
package com.oblevex.justinmobile.obscured;

public class LoggerFactory {

    private static Logger logger;

    public static void setLogger(final Logger logger) {

    }

    public static Logger getLogger(final Class<?> clazz) {
        return getNamedLogger(LogTag.buildClassTag(clazz));
    }

    public static Logger getNamedLogger(final String name) {
        // logging is disabled: every logger is a no-op
        return new NoOpLogger();
    }
}
