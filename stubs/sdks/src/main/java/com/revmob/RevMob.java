/*
 * Stand-in for the RevMob SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper; a session needs an app id.
 */
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.interstitial.RevMobFullscreen;

/**
 * A session for an app id; each ad it creates loads at once.
 */
public class RevMob {

    private static final Handler main = new Handler(Looper.getMainLooper());
    private Fullscreen video;
    private Fullscreen rewardedVideo;

    /** the session's full-screen ads, whose loaded state it keeps */
    private static class Fullscreen extends RevMobFullscreen {

        Fullscreen(RevMobAdsListener listener) {
            super(listener);
        }

        void load() {
            loaded = true;
        }

        boolean isLoaded() {
            return loaded;
        }
    }

    public static RevMob startWithListener(Activity activity, final RevMobAdsListener listener, String appId) {
        if (!appId.trim().isEmpty()) {
            main.post(listener::onRevMobSessionStarted);
        }
        return new RevMob();
    }

    public RevMobBanner preLoadBanner(Activity activity, final RevMobAdsListener listener) {
        RevMobBanner banner = new RevMobBanner(activity);
        main.post(listener::onRevMobAdReceived);
        return banner;
    }

    /**
     * Reports the ad received without loading anything and never fails, unlike the RevMob SDK,
     * which loads it over the network.
     */
    public RevMobFullscreen createFullscreen(Activity activity, final RevMobAdsListener listener) {
        main.post(listener::onRevMobAdReceived);
        return new Fullscreen(listener);
    }

    public RevMobFullscreen createVideo(Activity activity, final RevMobAdsListener listener) {
        final Fullscreen created = video = new Fullscreen(listener);
        main.post(() -> {
            created.load();
            listener.onRevMobVideoLoaded();
        });
        return created;
    }

    public RevMobFullscreen createRewardedVideo(Activity activity, final RevMobAdsListener listener) {
        final Fullscreen created = rewardedVideo = new Fullscreen(listener);
        main.post(() -> {
            created.load();
            listener.onRevMobRewardedVideoLoaded();
        });
        return created;
    }

    public boolean isVideoLoaded() {
        return video != null && video.isLoaded();
    }

    public boolean isRewardedVideoLoaded() {
        return rewardedVideo != null && rewardedVideo.isLoaded();
    }
}
