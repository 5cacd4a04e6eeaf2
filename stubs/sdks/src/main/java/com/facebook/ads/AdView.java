/*
 * Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an empty placement id gets no fill.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner view; once destroyed it reports nothing.
 */
public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private AdListener listener;
    private boolean destroyed;
    private final AdSize size;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        this.size = size;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (placementId.trim().isEmpty()) {
                listener.onError(this, new AdError("No fill"));
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    /**
     * Only mutes pending and later load results in this stub; Audience Network also releases the
     * ad.
     */
    public void destroy() {
        destroyed = true;
    }
}
