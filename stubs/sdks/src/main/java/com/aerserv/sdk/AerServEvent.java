/*
 * Stand-in for the AerServ SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.aerserv.sdk;

public enum AerServEvent {
    PRELOAD_READY, AD_LOADED, AD_DISMISSED, AD_COMPLETED, AD_FAILED, VC_REWARDED
}
