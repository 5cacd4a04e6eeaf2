/*
 * Wraps one RevMob fullscreen video for the SDK: fetchAd creates the video on the UI thread,
 * showAd plays it once RevMob reports it loaded, and isVideoAvailable checks readiness. The
 * adConfig field binds the manager to the first config seen, and calls with a different config
 * fail until a close, finish, failure or timeout clears it. The inner listener forwards display,
 * completion and close to AdManager and resets the shared fields. isTimedOut lets only the first
 * of load, load failure or timeout answer a pending fetch.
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

public class RevMobNonRewardedVideoManager {
    private static final String TAG = RevMobNonRewardedVideoManager.class.getName();

    private final RevMob revMobInstance;
    private final Context context;
    private final AdNetworkInfo adNetworkInfo;
    /**
     * Config the manager is bound to; null means free, and the next fetch or show stores a clone
     * of the caller's config.
     */
    private AdConfig adConfig;
    private RevMobFullscreen videoAd = null;
    private final AdListener listener;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * True once the pending fetch has been answered or abandoned; the listener reports load
     * results only while it is false.
     */
    private boolean isTimedOut;


    public RevMobNonRewardedVideoManager(AdNetworkInfo network, Context ctx, RevMob instance) {
        this.adNetworkInfo = network;
        this.revMobInstance = instance;
        this.context = ctx;
        this.listener = new AdListener();
    }

    public void fetchAd(final AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "cache Video called !");
        try {
            // A manager bound to a different config rejects the call and leaves its state
            // unchanged.
            if (this.adConfig != null && !config.equals(adConfig)) {
                callbacks.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            }
            if (this.adConfig == null)
                this.adConfig = config.clone();
            // An already loaded video answers at once with 0.0 and no new load starts.
            if (this.videoAd != null && revMobInstance.isVideoLoaded()) {
                callbacks.onSuccess(0.0);
                return;
            }
            this.callback = callbacks;
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener tags AdManager events with the caller's config object rather
                    // than the stored clone.
                    listener.setAdConfig(config);
                    videoAd = revMobInstance.createVideo(((Activity) context), listener);
                }
            });

            isTimedOut = false;
        } catch (Throwable t) {
            // Clearing the config and marking the fetch answered keeps a later listener event from
            // calling back after this failure.
            adConfig = null;
            isTimedOut = true;
            Log.e(TAG, t.getMessage(), t);
            callbacks.onFailure("Cache Video Failed");
        }
    }


    public void showAd(AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Show Video called !");
        try {
            if (this.adConfig != null && !config.equals(adConfig)) {
                failureCallback.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            }
            if (this.adConfig == null)
                this.adConfig = config.clone();
            // Showing needs both the created ad object and RevMob's loaded flag; otherwise the
            // manager is reset and the caller gets the failure.
            if (this.videoAd != null && revMobInstance.isVideoLoaded()) {
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoAd.showVideo();
                    }
                });

            } else {
                Log.i(TAG, "No Video is currently available !");
                requestFailed("Show Video failed", failureCallback);
            }
        } catch (Throwable t) {
            requestFailed("Show Video failed", failureCallback);
        }

    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        adConfig = null;
        videoAd = null;
        failureCallback.onFailure(msg);
    }

    public boolean isVideoAvailable(AdConfig config) {
        try {
            boolean result = false;
            // Unlike fetch and show, this check never binds a free manager to the config.
            if (this.adConfig != null && !config.equals(adConfig))
                return false;
            if (this.videoAd != null && revMobInstance.isVideoLoaded()) {
                result = true;
                Log.d(TAG, "Video is available and ready !");
            }

            return result;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to find availability", t);
            return false;
        }

    }

    /**
     * Marks the fetch answered so a late load or failure event no longer calls the stored
     * callback, and frees the config.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Video";
        Log.e(TAG, reason);
        this.adConfig = null;
    }

    /**
     * Inner class, so each event writes the manager's videoAd, adConfig and isTimedOut directly.
     */
    private class AdListener extends RevMobAdsListener {


        private AdConfig config;

        public void setAdConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onRevMobAdDismissed() {
            Log.i(TAG, "Video Closed");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

        @Override
        public void onRevMobAdClicked() {

        }


        @Override
        public void onRevMobVideoLoaded() {
            Log.i(TAG, "Video Loaded");

            if (!isTimedOut){
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRevMobVideoNotCompletelyLoaded() {
            Log.i(TAG, "Video has not been completely loaded.");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

        @Override
        public void onRevMobAdNotReceived(String message) {
            Log.i(TAG, "Video Load Failed ");
            // Only an unanswered fetch hears of the failure; the video reference is dropped in
            // every case.
            if (!isTimedOut){
                isTimedOut = true;
                callback.onFailure("Video load failed");
                adConfig = null;
            }

            videoAd = null;
        }

        @Override
        public void onRevMobVideoStarted (){
            Log.i(TAG, "Video Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onRevMobVideoFinished (){
            Log.i(TAG, "Video Completed");
            // Completion is reported before close, then the manager is freed for the next fetch.
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            videoAd = null;
            adConfig = null;
        }

    }

}
