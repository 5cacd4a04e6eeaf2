/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener listener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.listener = listener;
    }

    public void show() {
        AppLovinInterstitialAd.showing = true;
        final AppLovinAd ad = new AppLovinAd();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adDisplayed(ad);
            AppLovinInterstitialAd.showing = false;
            listener.adHidden(ad);
        });
    }

    /**
     * Does nothing here, while AppLovin closes the ad on screen.
     */
    public void dismiss() {
    }
}
