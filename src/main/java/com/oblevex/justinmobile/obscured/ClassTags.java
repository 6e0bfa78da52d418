package com.oblevex.justinmobile.obscured;

/**
 * Log tags for classes, built by {@link LogTag}.
 */
public class ClassTags {

    public static String getTag(Class<?> clazz) {
        return LogTag.buildClassTag(clazz);
    }

    public static String of(Class<?> clazz) {
        return LogTag.buildClassTag(clazz);
    }
}
