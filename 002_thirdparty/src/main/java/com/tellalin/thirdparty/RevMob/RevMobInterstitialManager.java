/*
 * Caches and shows RevMob fullscreen ads for one AdConfig at a time. adConfig works as a lock: it
 * is set to a clone on the first fetch or show, and calls with other configs are refused until a
 * timeout, a dismissal, a failed show, a reported load failure or an exception clears it. fetchAd
 * creates the fullscreen ad on a new thread with the single shared AdListener. A non-null
 * fullscreenAd counts as available. The listener reports the first of received or not received to
 * the latest callback, forwards display and dismissal to AdManager, and clears the ad and lock on
 * dismissal.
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

public class RevMobInterstitialManager {

    private static final String TAG = RevMobInterstitialManager.class.getName();
    /**
     * One listener serves every fetch. Each fetch thread sets its config before creating the ad,
     * and display and dismissal are reported for that config.
     */
    private final AdListener listener;
    private AdNetworkInfo adNetworkInfo;
    private AdConfig adConfig = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private boolean isTimedOut = false;
    private final RevMob revMobInstance;
    /**
     * Assigned on the fetch thread as soon as createFullscreen returns, before the listener
     * reports whether the ad arrived.
     */
    private RevMobFullscreen fullscreenAd=null;

    public RevMobInterstitialManager(AdNetworkInfo adNetworkInfo, RevMob revMobInstance) {
        this.adNetworkInfo = adNetworkInfo;
        this.revMobInstance = revMobInstance;
        listener = new AdListener();
    }

    public void fetchAd(final AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callBacks, final Context context) {
        Log.i(TAG, "cache Interstitial called !");
        try {
            if (adConfig != null && !config.equals(adConfig)) {
                callBacks.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                return;
            } else if (adConfig == null) {
                adConfig = config.clone();
            }
            // Any existing fullscreen ad answers the fetch without creating a new one.
            if(fullscreenAd!=null){
                callBacks.onSuccess(0.0);
                return;
            }
            callback = callBacks;
            
            // An exception thrown inside run is not caught by the surrounding try. The creation
            // happens off the calling thread.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    listener.setAdConfig(config);
                    fullscreenAd =  revMobInstance.createFullscreen((Activity) context, listener);                    
                }
            }).start();
            // Armed after the thread starts. From then on, the first received or not-received
            // event reaches callback.
            isTimedOut = false;
        } catch (Throwable e) {
            adConfig = null;
            Log.e(TAG, e.getMessage(), e);
            isTimedOut = true;
            // Clears the ad and the lock so the next fetch starts over.
            fullscreenAd = null;
            callBacks.onFailure("Interstitial Caching Failed");
        }

    }


    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback, final Context context) {
        Log.i(TAG, " show Interstitial called!!");
        try {
            if (adConfig != null && !config.equals(adConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (adConfig == null) {
                adConfig = config.clone();
            }
            if (fullscreenAd != null) {
                // Show runs on a new thread, and no failure from it reaches failureCallback.
                // Display is reported through the listener.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fullscreenAd.show();
                    }
                }).start();
            } else {
                Log.i(TAG, "No Interstitial is currently available !");
                fullscreenAd = null;
                requestFailed("Interstitial Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            fullscreenAd = null;
            requestFailed("Interstitial Not Available !", failureCallback);
        }
    }

    private void requestFailed(String errorMessage, Callbacks.WithOnlyFailure<String> failureCallback) {
        // Clears the lock before reporting, so a later fetch with any config is accepted.
        adConfig = null;
        failureCallback.onFailure(errorMessage);
    }

    public boolean isInterstitialAvailable(AdConfig config) {
        try {
            // Example: with config A locked and an ad present, A gives true and config B gives
            // false. With no lock, any config gives true once an ad exists.
            if (adConfig != null && !config.equals(adConfig)) {
                return false;
            }
            if(fullscreenAd==null){
                return false;
            }
            Log.d(TAG, "Interstitial is available and ready !");
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
            return false;
        }
    }

    /**
     * Clears the lock and silences the pending load's outcome, but keeps fullscreenAd, so a
     * created ad still counts as available.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String message = "Time Out In Fetching Interstitial";
        adConfig = null;
        Log.e(TAG, message);
    }
    
    private class AdListener extends RevMobAdsListener {
        private AdConfig config;

        public void setAdConfig(AdConfig config){
            this.config = config;
        }
        @Override
        public void onRevMobAdDisplayed() {
            Log.i(TAG, "Fullscreen displayed.");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onRevMobAdDismissed() {
            Log.i(TAG, "Fullscreen dismissed.");
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            adConfig = null;
            fullscreenAd=null;
        }

        @Override
        public void onRevMobAdClicked() {
            Log.i(TAG, "Fullscreen clicked.");
        }

        @Override
        public void onRevMobAdNotReceived(String message) {
            Log.i(TAG, "Fullscreen not received." + message);
            // Only a reported failure clears the lock, but fullscreenAd is cleared in every case,
            // so a late failure still marks the ad unavailable.
            if(!isTimedOut){
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + message);
                adConfig= null;
            }
            fullscreenAd=null;
        }

        @Override
        public void onRevMobAdReceived() {
            Log.i(TAG, "Fullscreen loaded");
            // Reports once per load. fullscreenAd was already set by the fetch thread, so nothing
            // is stored here.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
                        }

        }

    }

}
