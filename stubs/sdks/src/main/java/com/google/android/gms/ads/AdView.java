/*
 * Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): only the members the
 * Tellalin adapters call. Loads are answered later on the main looper; an empty ad unit id gets no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner: a view that loads one ad; once destroyed it reports nothing.
 */
public class AdView extends FrameLayout {

    private String adUnitId;
    private AdListener listener;
    private boolean destroyed;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                // Here a missing or blank id only reports onAdFailedToLoad and the size goes
                // unchecked; Google's loadAd throws IllegalStateException without id or size.
                if (adUnitId == null || adUnitId.trim().isEmpty()) {
                    listener.onAdFailedToLoad(3);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
