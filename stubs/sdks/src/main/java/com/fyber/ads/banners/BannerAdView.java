/*
 * Stand-in for the Fyber SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Requests are answered later on the main looper; an ad is an activity that plays at once.
 */
package com.fyber.ads.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

    private BannerAdListener listener;

    public BannerAdView(Activity activity) {
        super(activity);
    }

    public BannerAdView withListener(BannerAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        // Always reports a fresh loaded banner and never onAdError; Fyber's load requests one over
        // the network.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new BannerAd()));
    }
}
