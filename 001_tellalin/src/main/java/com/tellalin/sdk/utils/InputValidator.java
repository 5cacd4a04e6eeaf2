/*
 * A single check for a url or a server answer: it is valid when non-empty, with no format check.
 */
package com.tellalin.sdk.utils;

import com.tellalin.app.pokktsdk.util.StringUtils;

public final class InputValidator {

    /**
     * A url or a server answer is valid when it holds something.
     */
    public static boolean isValid(String value) {
        return StringUtils.isNotEmpty(value);
    }
}
