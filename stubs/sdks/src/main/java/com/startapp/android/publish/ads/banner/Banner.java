/*
 * Stand-in for the StartApp SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper.
 */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner view that loads as it is made.
 */
public class Banner extends FrameLayout {

    public Banner(Context context, final BannerListener listener) {
        super(context);
        // This stub always reports an ad received and never calls onFailedToReceiveAd, unlike
        // StartApp, which can fail to fill.
        new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveAd(this));
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }

    public void hideBanner() {
        setVisibility(GONE);
    }
}
