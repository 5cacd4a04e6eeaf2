/*
 * Stand-in for the RevMob SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session needs an app id.
 */
package com.revmob.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.revmob.RevMobAdsListener;

/**
 * A full-screen ad, a video or a rewarded video, each played to its end at once.
 */
public class RevMobFullscreen {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RevMobAdsListener listener;
    /** a video's state, kept by its RevMob session */
    protected boolean loaded;

    protected RevMobFullscreen(RevMobAdsListener listener) {
        this.listener = listener;
    }

    /**
     * Only reports displayed and dismissed in this stub; nothing appears on screen, unlike
     * RevMob's full-screen ad.
     */
    public void show() {
        main.post(() -> {
            listener.onRevMobAdDisplayed();
            listener.onRevMobAdDismissed();
        });
    }

    public void showVideo() {
        loaded = false;
        main.post(() -> {
            listener.onRevMobVideoStarted();
            listener.onRevMobVideoFinished();
        });
    }

    public void showRewardedVideo() {
        loaded = false;
        main.post(() -> {
            listener.onRevMobRewardedVideoStarted();
            listener.onRevMobRewardedVideoFinished();
        });
    }
}
