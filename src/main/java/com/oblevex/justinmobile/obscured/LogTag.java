/*
 * Builds Android log tags from a fixed prefix plus a name, cutting the name so the whole tag stays
 * within MAX_LENGTH characters.
 */
package com.oblevex.justinmobile.obscured;

public class LogTag {

    private LogTag() {}

    private static final String PREFIX = "SALTO_";
    private static final int PREFIX_LENGTH = PREFIX.length();
    private static final int MAX_LENGTH = 23; // Length of a tag is max 23 characters

    public static String buildTag(final String name) {
        final String tag;
        // With the six-character prefix a name may keep 17 characters, so a 30-character name is
        // cut to its first 17.
        if (name.length() > MAX_LENGTH - PREFIX_LENGTH) {
            tag = PREFIX + name.substring(0, MAX_LENGTH - PREFIX_LENGTH);
        } else {
            tag = PREFIX + name;
        }

        return tag;
    }

    public static String buildClassTag(final Class clazz) {
        return buildTag(clazz.getSimpleName());
    }
}
