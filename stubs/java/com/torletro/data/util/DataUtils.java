/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.util;

public class DataUtils {
    public static boolean isValidId(int id) {
        return false;
    }

    public static int clamp(int value, int max) {
        return value;
    }

    public static void waitWithoutInterrupt(Object lock) {
    }
}
