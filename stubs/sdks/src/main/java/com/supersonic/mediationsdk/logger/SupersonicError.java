/*
 * Stand-in for the Supersonic SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper.
 */
package com.supersonic.mediationsdk.logger;

public class SupersonicError {

    private int errorCode;
    private String errorMessage;

    /**
     * No field is ever set in this stub, so every error gives code 0 and a null message, unlike
     * Supersonic's errors, which carry both.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
