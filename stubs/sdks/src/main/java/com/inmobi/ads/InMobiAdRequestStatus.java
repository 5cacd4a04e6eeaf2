/*
 * Stand-in for the InMobi SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; a placement id of 0 or less gets no fill.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode {
        NO_FILL
    }

    public String getMessage() {
        return "No fill";
    }

    /**
     * Always NO_FILL here, whatever made the load fail.
     */
    public StatusCode getStatusCode() {
        return StatusCode.NO_FILL;
    }
}
