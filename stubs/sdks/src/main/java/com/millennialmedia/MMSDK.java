/*
 * Stand-in for the Millennial Media SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.millennialmedia;

import android.app.Application;

public class MMSDK {

    /**
     * Does nothing in this stub, unlike the Millennial Media SDK, whose initialize sets the SDK up
     * for later requests.
     */
    public static void initialize(Application application) {
    }
}
