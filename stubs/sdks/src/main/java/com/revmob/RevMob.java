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
    private RevMobFullscreen video;
    private RevMobFullscreen rewardedVideo;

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

    public RevMobFullscreen createFullscreen(Activity activity, final RevMobAdsListener listener) {
        main.post(listener::onRevMobAdReceived);
        return new RevMobFullscreen(listener);
    }

    public RevMobFullscreen createVideo(Activity activity, final RevMobAdsListener listener) {
        final RevMobFullscreen created = video = new RevMobFullscreen(listener);
        main.post(() -> {
            created.loaded = true;
            listener.onRevMobVideoLoaded();
        });
        return created;
    }

    public RevMobFullscreen createRewardedVideo(Activity activity, final RevMobAdsListener listener) {
        final RevMobFullscreen created = rewardedVideo = new RevMobFullscreen(listener);
        main.post(() -> {
            created.loaded = true;
            listener.onRevMobRewardedVideoLoaded();
        });
        return created;
    }

    public boolean isVideoLoaded() {
        return video != null && video.loaded;
    }

    public boolean isRewardedVideoLoaded() {
        return rewardedVideo != null && rewardedVideo.loaded;
    }
}
