/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.tellalin.app.pokktsdk.exceptions;

/**
 * The SDK's checked exception; its message says what failed.
 */
public class TellalinException extends Exception {

    public TellalinException(String message) {
        super(message);
    }
}
