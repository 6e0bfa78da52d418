package com.oblevex.justinmobile.obscured;

import java.util.List;

public class ListUtils {

    /**
     * Same size and equal elements in the same order.
     */
    public static <T> boolean equal(List<T> a, List<T> b) {
        return a.equals(b);
    }
}
