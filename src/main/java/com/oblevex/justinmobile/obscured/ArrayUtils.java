package com.oblevex.justinmobile.obscured;

import java.util.Arrays;

/**
 * Utility class for arrays
 */
public class ArrayUtils {


    /**
     * Returns a new array with the runtime type of first, holding first's elements and then
     * second's. Neither input is changed.
     */
    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static <T> T[] prepend(T element, T[] array) {
        int length = array.length;
        T[] newArray = Arrays.copyOf(array, length + 1);
        System.arraycopy(array, 0, newArray, 1, length);
        newArray[0] = element;
        return newArray;
    }

    /**
     * Returns a new array one element longer, with element in the last slot. The input array is
     * not changed.
     */
    public static <T> T[] append(T[] array, T element) {
        int length = array.length;
        T[] newArray = Arrays.copyOf(array, length + 1);
        newArray[length] = element;
        return newArray;
    }

    /**
     * Rotate the contents of an array of objects either left or right
     * @param objectArray The array to rotate
     * @param direction The direction to rotate
     */
    public static <T> T[] rotate(T[] objectArray, Direction direction) {
        // An empty array gives null, not an empty array, so callers must check for null.
        if ( objectArray.length == 0 ) {
            return null;
        } else if ( objectArray.length == 1 ) {
            //no rotation needed for the array containing one element.
            return objectArray;
        } else if ( direction == Direction.LEFT ) {
            return rotateLeft( objectArray );
        } else {
            return rotateRight( objectArray );
        }
    }

    /**
     * Rotates in place and returns the same array instance. For example [a, b, c] becomes [b, c,
     * a].
     */
    private static <T> T[] rotateLeft(T[] objectArray) {
        // pick the leftmost element as the thing to rotate
        T toRotate = objectArray[0];
        // copy all elements left
        System.arraycopy( objectArray, 1, objectArray, 0, objectArray.length-1 );
        // set the last element
        objectArray[objectArray.length-1] = toRotate;
        return objectArray;
    }

    /**
     * Rotates in place and returns the same array instance. For example [a, b, c] becomes [c, a,
     * b].
     */
    private static <T> T[] rotateRight(T[] objectArray) {
        // pick the rightmost element as the thing to rotate
        T toRotate = objectArray[objectArray.length-1];
        // copy all elements right
        System.arraycopy( objectArray, 0, objectArray, 1, objectArray.length-1 );
        // set the first element
        objectArray[0] = toRotate;
        return objectArray;
    }

    public static enum Direction {LEFT, RIGHT}
}
