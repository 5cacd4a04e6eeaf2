/*
 * Stand-in for the Millennial Media SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad of a placement: loaded, it can be shown once (shown, closed).
 */
public class InterstitialAd {

    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {

        public String getDescription() {
            return "No fill";
        }
    }

    public interface InterstitialListener {

        void onLoaded(InterstitialAd ad);

        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onShown(InterstitialAd ad);

        void onClicked(InterstitialAd ad);

        void onAdLeftApplication(InterstitialAd ad);

        void onClosed(InterstitialAd ad);

        void onExpired(InterstitialAd ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static InterstitialAd createInstance(String placementId) {
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        main.post(() -> {
            if (placementId.trim().isEmpty()) {
                listener.onLoadFailed(this, new InterstitialErrorStatus());
            } else {
                ready = true;
                listener.onLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always false in this stub, so a loaded ad never expires, unlike the Millennial Media SDK.
     */
    public boolean hasExpired() {
        return false;
    }

    /**
     * Nothing appears on screen in this stub; it only reports shown then closed.
     */
    public void show(Context context) {
        ready = false;
        main.post(() -> {
            listener.onShown(this);
            listener.onClosed(this);
        });
    }
}
