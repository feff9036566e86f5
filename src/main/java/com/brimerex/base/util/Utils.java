/*
 * String emptiness check and base-36 formatting of longs, e.g. 35 gives "z".
 */
package com.brimerex.base.util;

public class Utils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // number in base 36
    public static String fmt36(long n) {
        return Long.toString(n, 36);
    }
}
