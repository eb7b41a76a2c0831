/*
 * Tests whether a string is empty without failing on null; text of only spaces counts as not
 * empty.
 */
package com.elrevex.utils;

public class StringUtils {
    /** Null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
