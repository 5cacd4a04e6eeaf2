/*
 * Stand-in for the Tapjoy SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; an empty placement name has no content.
 */
package com.tapjoy;

import android.content.Context;

/**
 * A placement's content: requested, it is ready; shown once it plays a video that earns 10 coins.
 */
public class TJPlacement {

    private final String placementName;
    private final TJPlacementListener listener;
    private boolean available;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.placementName = placementName;
        this.listener = listener;
    }

    public void requestContent() {
        Tapjoy.main.post(() -> {
            if (placementName.trim().isEmpty()) {
                listener.onRequestFailure(this, new TJError("no content"));
                return;
            }
            available = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    public boolean isContentAvailable() {
        return available;
    }

    /**
     * Both return one flag in this stub, while Tapjoy can report content available before it is
     * ready.
     */
    public boolean isContentReady() {
        return available;
    }

    /**
     * Shows no screen: here every show plays a finished video and grants 10 coins.
     */
    public void showContent() {
        available = false;
        Tapjoy.main.post(() -> {
            listener.onContentShow(this);
            Tapjoy.videoListener.onVideoStart();
            Tapjoy.videoListener.onVideoComplete();
            Tapjoy.balance += 10;
            Tapjoy.earnedCurrencyListener.onEarnedCurrency("coins", 10);
            listener.onContentDismiss(this);
        });
    }
}
