package com.oblevex.justinmobile.obscured;

/**
 * The rotation directions, {@link ArrayUtils.Direction}, under the name the byte helpers use.
 */
public class Rotation extends ArrayUtils {
}
