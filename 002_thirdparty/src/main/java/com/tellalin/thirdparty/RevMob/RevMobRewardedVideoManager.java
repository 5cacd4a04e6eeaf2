/*
 * Manages one RevMob rewarded video: fetchAd creates it on the UI thread and keeps the callback,
 * showAd plays it when RevMob's rewarded-loaded flag is set, and isVideoAvailable reports
 * readiness. The manager binds to the first config passed in and rejects other configs until
 * dismissal, finish, load failure or timeout clears adConfig. The inner listener turns RevMob
 * events into AdManager display, completion, gratification and close reports. isTimedOut guards
 * the stored callback so a fetch is answered once by load, failure or timeout.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;

public class RevMobRewardedVideoManager {
    private static final String TAG = RevMobRewardedVideoManager.class.getName();

    private final RevMob revMobInstance;
    private final Context context;
    private final AdNetworkInfo adNetworkInfo;
    /**
     * Bound config; null lets the next fetch or show adopt a clone of its argument, and other
     * configs are refused while it is set.
     */
    private AdConfig adConfig;
    private RevMobFullscreen videoAd = null;
    private final AdListener listener;
    /**
     * Callback of the fetch that started the current load, answered later by the listener.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private boolean isTimedOut;


    public RevMobRewardedVideoManager(AdNetworkInfo network, Context ctx, RevMob instance) {
        this.adNetworkInfo = network;
        this.revMobInstance = instance;
        this.context = ctx;
        this.listener = new AdListener();
    }

    public void fetchAd(final AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "cache Rewarded Video called !");
        try {
            // A mismatched config fails immediately without resetting the binding.
            if (this.adConfig != null && !config.equals(adConfig)) {
                callbacks.onFailure("Fetch Rewarded Video Failed. Wrong AdConfig.");
                return;
            }
            if (this.adConfig == null)
                this.adConfig = config.clone();
            // Both the ad object and RevMob's rewarded-loaded flag must hold; then the fetch
            // succeeds with 0.0 without reloading.
            if (this.videoAd != null && revMobInstance.isRewardedVideoLoaded()) {
                callbacks.onSuccess(0.0);
                return;
            }
            this.callback = callbacks;
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.setAdConfig(config);
                    // Runs on the UI thread; videoAd stays null until this runs, so availability
                    // checks before then return false.
                    videoAd = revMobInstance.createRewardedVideo(((Activity) context), listener);
                }
            });

            // Reset so the listener may answer this fetch when the video loads or fails.
            isTimedOut = false;
        } catch (Throwable t) {
            // On an exception the binding is released and the fetch marked answered, so only this
            // failure reaches the caller.
            adConfig = null;
            isTimedOut = true;
            Log.e(TAG, t.getMessage(), t);
            callbacks.onFailure("Cache Rewarded Video Failed");
        }
    }


    public void showAd(AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Show Rewarded Video called !");
        try {
            if (this.adConfig != null && !config.equals(adConfig)) {
                failureCallback.onFailure("Fetch Rewarded Video Failed. Wrong AdConfig.");
                return;
            }
            if (this.adConfig == null)
                this.adConfig = config.clone();
            // Without a loaded video the manager is reset through requestFailed before the caller
            // is told.
            if (this.videoAd != null && revMobInstance.isRewardedVideoLoaded()) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAd.showRewardedVideo();
                    }
                });

            } else {
                Log.i(TAG, "No Rewarded Video is currently available !");
                requestFailed("Show Rewarded Video failed", failureCallback);
            }
        } catch (Throwable t) {
            requestFailed("Show Rewarded Video failed", failureCallback);
        }

    }

    /**
     * Releases the binding and the ad object so the next fetch starts from a new video.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        adConfig = null;
        videoAd = null;
        failureCallback.onFailure(msg);
    }

    public boolean isVideoAvailable(AdConfig config) {
        try {
            boolean result = false;
            // A free manager does not bind here; only a different bound config yields false early.
            if (this.adConfig != null && !config.equals(adConfig))
                return false;
            if (this.videoAd != null && revMobInstance.isRewardedVideoLoaded()) {
                result = true;
                Log.d(TAG, "Rewarded Video is available and ready !");
            }

            return result;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to find availability", t);
            return false;
        }

    }

    /**
     * Marks the pending fetch abandoned, so a late RevMob event cannot answer it, and frees the
     * config.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Rewarded Video";
        Log.e(TAG, reason);
        this.adConfig = null;
    }

    private class AdListener extends RevMobAdsListener {


        private AdConfig config;

        public void setAdConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onRevMobAdDismissed() {
            Log.i(TAG, "Rewarded Video Dismissed");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

        @Override
        public void onRevMobAdClicked() {

        }


        @Override
        public void onRevMobRewardedVideoLoaded() {
            Log.i(TAG, "Rewarded Video Loaded");

            // The first load after a fetch reports success with 0.0 and closes the window for
            // later answers.
            if (!isTimedOut){
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRevMobRewardedVideoNotCompletelyLoaded() {
            // A video that stops before fully loading counts as closed, and the manager is reset.
            Log.i(TAG, "Rewarded Video has not been completely loaded.");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

        @Override
        public void onRevMobAdNotReceived(String message) {
            Log.i(TAG, "Rewarded Video Load Failed");
            // Unlike the non-rewarded manager, the ad object and config are cleared only when this
            // failure answers a pending fetch.
            if (!isTimedOut){
                isTimedOut = true;
                callback.onFailure("Rewarded Video load failed");
                videoAd = null;
                adConfig = null;
            }

        }

        @Override
        public void onRevMobRewardedVideoStarted (){
            Log.i(TAG, "Rewarded Video Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onRevMobRewardedVideoFinished (){
            Log.i(TAG, "Rewarded Video Completed");
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            // The reward is reported only when the listener's config is marked rewarded, with an
            // amount of 0.0, before the close.
            if (config.isRewarded)
                AdManager.getInstance().adGratified(config,0.0, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

    }

}
