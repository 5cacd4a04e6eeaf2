/*
 * A global switch, off by default, that gates debug logging; log does nothing until enable(true)
 * is called.
 */
package com.tellalin.vast;

import com.tellalin.sdk.debugging.Logger;

/**
 * With debugging on, the VAST reader logs what it reads and follows.
 */
public final class NetworkDebug {

    private static boolean enabled;

    public static void enable(boolean enable) {
        enabled = enable;
    }

    public static void log(String message) {
        if (enabled) {
            Logger.d(message);
        }
    }
}
