/*
 * Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): only the members the
 * Tellalin adapters call. Loads are answered later on the main looper; an empty ad unit id gets no fill.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
