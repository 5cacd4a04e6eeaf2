/*
 * Stand-in for the AppLovin SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener listener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.listener = listener;
    }

    public void show() {
        AppLovinSdk.interstitialReady = false;
        final AppLovinAd ad = new AppLovinAd();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adDisplayed(ad);
            AppLovinSdk.interstitialReady = true;
            listener.adHidden(ad);
        });
    }

    public void dismiss() {
    }
}
