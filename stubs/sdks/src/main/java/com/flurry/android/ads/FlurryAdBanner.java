/*
 * Stand-in for the Flurry SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Fetches are answered later on the main looper; an empty ad space gets no fill.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner of an ad space, rendered by the SDK into the container it was given.
 */
public class FlurryAdBanner {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ViewGroup container;
    private final String adSpace;
    private FlurryAdBannerListener listener;
    private boolean destroyed;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
        this.context = context;
        this.container = container;
        this.adSpace = adSpace;
    }

    /**
     * Ignored in this stub, so test ads and other targeting have no effect.
     */
    public void setTargeting(FlurryAdTargeting targeting) {
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (adSpace.trim().isEmpty()) {
                listener.onError(this, FlurryAdErrorType.FETCH, 20);
            } else {
                listener.onFetched(this);
            }
        });
    }

    public void displayAd() {
        main.post(() -> {
            if (!destroyed) {
                container.removeAllViews();
                // Only an empty View is added here, while Flurry draws the ad's content.
                container.addView(new View(context));
                listener.onRendered(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
