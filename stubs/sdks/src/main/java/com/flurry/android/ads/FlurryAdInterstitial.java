/*
 * Stand-in for the Flurry SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Fetches are answered later on the main looper; an empty ad space gets no fill.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad of an ad space: fetched, it can be shown once (displayed, video completed, closed).
 */
public class FlurryAdInterstitial {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        main.post(() -> {
            if (adSpace.trim().isEmpty()) {
                listener.onError(this, FlurryAdErrorType.FETCH, 20);
            } else {
                ready = true;
                listener.onFetched(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Released, it can no longer be shown.
     */
    public void destroy() {
        ready = false;
    }

    public void displayAd() {
        ready = false;
        main.post(() -> {
            listener.onDisplay(this);
            listener.onVideoCompleted(this);
            listener.onClose(this);
        });
    }
}
