/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * An interstitial is ready, as the SDK preloads one, except while one is shown.
 */
public class AppLovinInterstitialAd {

    static boolean showing;

    /**
     * True whenever no ad is on screen here, whereas AppLovin needs an ad it has already
     * preloaded.
     */
    public static boolean isAdReadyToDisplay(Context context) {
        return !showing;
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
