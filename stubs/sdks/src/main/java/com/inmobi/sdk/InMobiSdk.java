/*
 * Stand-in for the InMobi SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; before init with an account id, or for a
 * placement id of 0 or less, there is no fill.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    /** the account id init was given; loads fill only with one */
    public static String accountId;

    public enum LogLevel {
        NONE, DEBUG
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static String getVersion() {
        // A fixed text, not an InMobi SDK version number.
        return "stand-in";
    }
}
