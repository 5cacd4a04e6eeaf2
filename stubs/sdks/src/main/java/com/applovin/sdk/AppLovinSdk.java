/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.sdk;

import android.content.Context;

/**
 * Initialising makes an interstitial ready, as the SDK preloads one; showing it preloads the next.
 */
public class AppLovinSdk {

    private static final AppLovinSdk instance = new AppLovinSdk();

    public static boolean interstitialReady;

    public static void initializeSdk(Context context) {
        interstitialReady = true;
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }
}
