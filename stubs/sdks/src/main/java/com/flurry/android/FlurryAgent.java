/*
 * Stand-in for the Flurry SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Fetches are answered later on the main looper; an empty ad space gets no fill.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    private static boolean sessionActive;

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Empty here, while Flurry sets up its agent; only onStartSession makes isSessionActive true.
     */
    public static void init(Context context, String apiKey) {
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onStartSession(Context context, String apiKey) {
        sessionActive = true;
    }
}
