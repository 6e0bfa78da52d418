package com.oblevex.justinmobile.obscured;

/**
 * Log tags of classes, built by LogTag.
 */
public class ClassTags {

    private ClassTags() {}

    public static String getTag(final Class<?> clazz) {
        return LogTag.buildClassTag(clazz);
    }

    public static String of(final Class<?> clazz) {
        return LogTag.buildClassTag(clazz);
    }
}
