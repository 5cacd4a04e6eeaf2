/*
 * Fetches and shows Flurry interstitials for one ad config at a time. The config's screen is
 * resolved to an ad unit through the network's screen mapping, falling back to the screen name.
 * fetchAd pins the config in flurryAdConfig and keeps fetched ads in adMap by ad unit, and showAd
 * and isInterstitialAvailable check the same pin and map. Every fetch shares a single callback and
 * isTimedOut flag, so the first of fetched, fetch error, setup exception or notifyCachingTimeout
 * decides the latest fetch. The listener reports display, completion, reward and close to
 * AdManager and clears the pin on close or failure, freeing the manager for another config.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FlurryInterstitialManager {

    /**
     * Callbacks of the most recent fetch that reached the SDK; listener results go to whatever
     * callbacks are stored when they arrive.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private static final String TAG = FlurryInterstitialManager.class.getName();
    /**
     * Shared by every listener; once set, no listener reports until the next fetchAd resets it.
     */
    private boolean isTimedOut = false;
    /**
     * Passed to onSuccess and, for rewarded configs, to adGratified.
     */
    private double amount = 0.0;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Keyed by ad unit id, not by config, so configs whose screens resolve to the same ad unit
     * share one cached ad.
     */
    private Map<String, FlurryAdInterstitial> adMap = new HashMap<>();
    /**
     * Config that currently owns the manager; while set, calls with any other config fail. Cleared
     * by close, fetch failure, render error, timeout or a failed show.
     */
    private AdConfig flurryAdConfig = null;

    public FlurryInterstitialManager(AdNetworkInfo info, double amount) {

        adNetworkInfo = info;
        this.amount = amount;
    }

    /**
     * Calls onSuccess with amount when a ready ad is cached or the fetch succeeds, and onFailure
     * otherwise. Makes no call if notifyCachingTimeout settles the fetch first.
     */
    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks, Context context) {

        Log.i(TAG, " cache Ad called !!");

        FlurryAdListener listener = new FlurryAdListener(config);

        try {

            String adUnitId = getAdUnitId(config);

            if (TextUtils.isEmpty(adUnitId)) {
                callbacks.onFailure("Ad Caching Failed");
                return;
            }

            // For example, with config A pinned, a fetch for B fails here until A's ad closes or
            // A's fetch fails.
            if (flurryAdConfig != null && !config.equals(flurryAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (flurryAdConfig == null) {
                flurryAdConfig = config.clone();
            }

            FlurryAdInterstitial ad = adMap.get(getAdUnitId(config));

            // A ready cached ad is reported without a new fetch and without replacing the stored
            // callback.
            if (ad != null && ad.isReady()) {

                callbacks.onSuccess(amount);
                return;
            }

            callback = callbacks;
            FlurryAdInterstitial interstitialAd = new FlurryAdInterstitial(context, adUnitId);

            listener.setAdUnitID(adUnitId);
            listener.setInterstitialAd(interstitialAd);

            interstitialAd.setListener(listener);
            interstitialAd.fetchAd();
            // Reset only after fetchAd is issued, which lets the listener report this fetch.
            isTimedOut = false;

        } catch (Throwable e) {

            // Unpins so another config can be fetched after setup throws.
            flurryAdConfig = null;
            Log.e(TAG, e.getMessage(), e);
            isTimedOut = true;
            callbacks.onFailure("Ad Caching Failed");
        }
    }

     /**
      * Reports only failures; a shown ad is reported to AdManager through the listener's onDisplay
      * and onClose.
      */
     public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {

        Log.i(TAG, " show Interstitial called!!");

        String adUnitId = "";
        try {

            adUnitId = getAdUnitId(config);

            if (TextUtils.isEmpty(adUnitId)) {

                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // A mismatched config fails without calling requestFailed, so the existing pin stays
            // in place.
            if (flurryAdConfig != null && !config.equals(flurryAdConfig)) {

                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (flurryAdConfig == null) {
                flurryAdConfig = config.clone();
            }

            FlurryAdInterstitial ad = adMap.get(getAdUnitId(config));

            // An ad that is cached but not ready is dropped from adMap, so the next fetch creates
            // a new one.
            if (ad != null && ad.isReady()) {
                ad.displayAd();
            } else {
                Log.i(TAG, "No Ad is currently available!!");
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
            }

        } catch (Throwable e) {
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
         }
    }

    /**
     * Each not-available outcome in showAd passes through here and releases the pin.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        flurryAdConfig = null;
        failureCallback.onFailure(msg);
    }

    public boolean isInterstitialAvailable(AdConfig config) {

        try {

            String zoneId = getAdUnitId(config);

            // The mismatch check runs only for a non-empty id; unlike fetchAd and showAd, this
            // method never sets or clears the pin.
            if (!TextUtils.isEmpty(zoneId) && flurryAdConfig != null && !config.equals(flurryAdConfig)) {
                Log.e(TAG, "Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            FlurryAdInterstitial ad = adMap.get(getAdUnitId(config));

            if (ad != null && ad.isReady()) {
                Log.d(TAG, " ad is available and ready !!");
                return true;
            }

        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }

        return false;
    }

    private String getAdUnitId(AdConfig config) {

        String adUnitId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {

            try {

                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {

                    JSONObject mapObj = new JSONObject(mapData);
                    adUnitId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        // With no mapped id the screen name becomes the ad unit; screen home with no mapping entry
        // gives id home.
        if (adUnitId.length() == 0) {
            adUnitId = config.screenName;
        }

        return adUnitId;
    }

    /**
     * Settles the pending fetch without calling back and unpins.
     */
    public void notifyCachingTimeout() {

        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        flurryAdConfig = null;
        Log.e(TAG, reason);
    }

    private class FlurryAdListener implements FlurryAdInterstitialListener {

        private String adUnitID = "";
        private FlurryAdInterstitial interstitialAd = null;
        private AdConfig adConfig;

        void setAdUnitID(String adUnitId) {
            this.adUnitID = adUnitId;
        }

        void setInterstitialAd(FlurryAdInterstitial interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        FlurryAdListener(AdConfig config) {
            adConfig = config;
        }


        @Override
        public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
            Log.i(TAG, " onAdLoadSucceeded !!");
            // Cached before the settle check, so an ad fetched after a timeout still becomes
            // available to showAd, though no success is reported.
            adMap.put(adUnitID, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(amount);
            }
        }

        @Override
        public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
            // do nothing
        }

        @Override
        public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
            Log.i(TAG, " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
            Log.i(TAG, " onAdClosed !!");

            adMap.remove(adUnitID);
            flurryAdInterstitial.destroy();
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Closing drops and releases the cached ad and drops the pin, so each fetched
            // interstitial is shown at most once.
            flurryAdConfig = null;
        }

        @Override
        public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {
            // do nothing
        }

        @Override
        public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
            // do nothing
        }

        @Override
        public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

            Log.i(TAG, " onVideoCompleted !! ");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);

            // A reward goes to AdManager only for rewarded configs, after completion has been
            // reported.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
        }

        @Override
        public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {

            Log.i(TAG, " onError !! " + errorCode);

            // A FETCH error fails the fetch only while it is still pending; once settled, it is
            // ignored.
            if (!isTimedOut && FlurryAdErrorType.FETCH == flurryAdErrorType) {

                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
                flurryAdConfig = null;

            } else if (FlurryAdErrorType.RENDER == flurryAdErrorType) {

                // A RENDER error is reported to AdManager as a close and releases the pin, while
                // the ad stays in adMap.
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                flurryAdConfig = null;
            }
        }
    }
}
