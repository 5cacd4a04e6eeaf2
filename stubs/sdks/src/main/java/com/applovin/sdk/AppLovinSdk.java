/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static final AppLovinSdk instance = new AppLovinSdk();

    /**
     * Does nothing here, whereas AppLovin starts initializing its SDK.
     */
    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }
}
