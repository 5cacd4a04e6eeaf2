/*
 * Null-safe test for visible text: null, an empty string and spaces alone all give false.
 */
package com.tellalin.app.pokktsdk.util;

public final class StringUtils {

    /**
     * True for a string with at least one character other than white space.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }
}
