/*
 * Stand-in for the Supersonic SDK (ad services are not rebuilt): only the members the Tellalin
 * adapters call. Answers come later on the main looper.
 */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.model.Placement;

/**
 * Initialised with an app key, a rewarded video and an interstitial become ready on their own, and
 * each is ready again after it is shown.
 */
public class Supersonic {

    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoListener rewardedVideoListener;
    private InterstitialListener interstitialListener;
    private boolean videoAvailable;
    private boolean interstitialReady;

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public void initRewardedVideo(Activity activity, final String appKey, String userId) {
        main.post(() -> {
            rewardedVideoListener.onRewardedVideoInitSuccess();
            videoAvailable = !appKey.trim().isEmpty();
            rewardedVideoListener.onVideoAvailabilityChanged(videoAvailable);
        });
    }

    public void initInterstitial(Activity activity, final String appKey, String userId) {
        main.post(() -> {
            interstitialListener.onInterstitialInitSuccess();
            interstitialReady = !appKey.trim().isEmpty();
            if (interstitialReady) {
                interstitialListener.onInterstitialReady();
            }
        });
    }

    public boolean isRewardedVideoAvailable() {
        return videoAvailable;
    }

    public void showRewardedVideo() {
        videoAvailable = false;
        main.post(() -> {
            rewardedVideoListener.onRewardedVideoAdOpened();
            rewardedVideoListener.onVideoStart();
            // The reward is fixed at 10 coins in this stub, where Supersonic gives the placement's
            // configured reward.
            rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("coins", 10));
            rewardedVideoListener.onVideoEnd();
            rewardedVideoListener.onRewardedVideoAdClosed();
            videoAvailable = true;
            rewardedVideoListener.onVideoAvailabilityChanged(true);
        });
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    public void showInterstitial() {
        interstitialReady = false;
        main.post(() -> {
            interstitialListener.onInterstitialOpen();
            interstitialListener.onInterstitialShowSuccess();
            interstitialListener.onInterstitialClose();
            interstitialReady = true;
            interstitialListener.onInterstitialReady();
        });
    }

    /**
     * onResume and onPause do nothing here, unlike Supersonic, which needs them to follow the
     * activity's lifecycle.
     */
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }
}
