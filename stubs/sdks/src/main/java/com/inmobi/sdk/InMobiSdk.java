/*
 * Stand-in for the InMobi SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; a placement id of 0 or less gets no fill.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    public enum LogLevel {
        NONE, DEBUG
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void init(Context context, String accountId) {
    }

    public static String getVersion() {
        return "stand-in";
    }
}
