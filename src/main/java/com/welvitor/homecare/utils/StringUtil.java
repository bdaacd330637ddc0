/*
 * Null-tolerant trim; String.trim removes every leading and trailing character up to U+0020,
 * control characters included.
 */
package com.welvitor.homecare.utils;

/**
 * String helpers.
 */
public class StringUtil {
    /** The string without leading and trailing blanks; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
