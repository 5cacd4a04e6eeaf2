/*
 * Stand-in for the IronSource SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private String errorMessage;

    public String getErrorMessage() {
        // Never assigned, so always null here.
        return errorMessage;
    }
}
