/*
 * Stand-in for the StartApp SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Loads are answered later on the main looper; before init with an app id there is no fill.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Loads one ad of a mode; shown once it reports displayed, a video's completion, hidden.
 */
public class StartAppAd {

    public enum AdMode {
        FULLPAGE, VIDEO, REWARDED_VIDEO
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private AdMode mode;
    private Ad ad;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    /**
     * Does nothing here, unlike StartApp, where it turns off the splash ad.
     */
    public static void disableSplash() {
    }

    public static void onBackPressed(Context context) {
    }

    public boolean loadAd(AdMode adMode, final AdEventListener listener) {
        mode = adMode;
        main.post(() -> {
            if (StartAppSDK.appId == null || StartAppSDK.appId.trim().isEmpty()) {
                listener.onFailedToReceiveAd(new Ad());
            } else {
                ad = new Ad();
                listener.onReceiveAd(ad);
            }
        });
        return true;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Nothing is drawn in this stub; it only reports the display events.
     */
    public boolean showAd(final AdDisplayListener listener) {
        final Ad shown = ad;
        if (shown == null || !shown.ready) {
            main.post(() -> listener.adNotDisplayed(shown));
            return false;
        }
        shown.ready = false;
        main.post(() -> {
            listener.adDisplayed(shown);
            if (mode != AdMode.FULLPAGE && videoListener != null) {
                videoListener.onVideoCompleted();
            }
            listener.adHidden(shown);
        });
        return true;
    }
}
