/*
 * Fetches and plays AdColony rewarded video using the same per-zone cache, config lock and shared
 * callback as the interstitial manager. getZoneId accepts only mapping entries flagged incent,
 * requests turn off AdColony's confirmation and results dialogs, and a successful fetch reports
 * the configured amount. Before showing, showAd sets a fresh AdListener as AdColony's reward
 * listener. Its onReward then grants the reward through AdManager when the shown config is
 * rewarded. The lock is set on first use and is cleared on failure, timeout, no fill or close.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdColonyVideoAdManager {

    private static final String TAG = AdColonyVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Records the config of the last ad shown; onReward grants nothing while this is still null.
     */
    private AdConfig lastCompletedAdConfig = null;
    private Map<String, AdColonyInterstitial> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private AdConfig adColonyAdConfig = null;
    private Map<AdConfig, AdListener> listenerMap = new HashMap<>();
    /**
     * The value passed to every fetch success callback, widened from the float given to the
     * constructor.
     */
    private double amount;

    public AdColonyVideoAdManager(AdNetworkInfo network, float amount) {
        adNetworkInfo = network;
        this.amount = amount;
    }

    /**
     * Works like the interstitial lookup, but an entry must carry incent equal to 1: for
     * {"shop":{"incent":1,"network_screen":"v1"}} screen shop gives v1, while incent 0 yields an
     * empty id and the fetch fails as an invalid config.
     */
    private String getZoneId(AdConfig info) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(info.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isRewardedVideo = mapObj.optInt("incent");
                    if (isRewardedVideo == 1)
                        zoneId = mapObj.optString("network_screen", "").trim();
                    else {
                        Log.e(TAG, "Failed.Requesting Non rewarded video from adcolony.");
                        return zoneId;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        // No entry, bad JSON or a blank network_screen falls back to the screenName as the zone
        // id.
        if (zoneId.length() == 0)
            zoneId = info.screenName;
        return zoneId;
    }

    /**
     * Rewarded flags are not checked here; the mapping's incent flag is the only filter, and it
     * applies only when a mapping entry exists for the screen.
     */
    public void fetchAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.d(TAG, "AdColony cache ad called!!");
        try {
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            } else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            // The first accepted config becomes the lock and holds until the ad closes or a later
            // call fails.
            if (adColonyAdConfig == null)
                adColonyAdConfig = config.clone();

            AdColonyInterstitial ad = adMap.get(zoneId);
            // A cached, unexpired ad reports success with amount at once instead of requesting
            // again.
            if (ad == null || ad.isExpired()) {
                AdListener listener;
                callback = callbacks;
                listener = new AdListener(config);
                // Both dialogs are turned off, so no AdColony prompt appears before or after the
                // video.
                AdColonyAdOptions ad_options = new AdColonyAdOptions().enableConfirmationDialog(false).enableResultsDialog(false);
                AdColony.requestInterstitial(zoneId, listener, ad_options);
                // Registered after the request so notifyTimeOut can find it; the catch below
                // removes it again if the request throws.
                listenerMap.put(config,listener);
            } else
                callbacks.onSuccess(amount);
        } catch (Throwable e) {
            // Any failure releases the lock and the pending listener along with reporting.
            adColonyAdConfig = null;
            Log.e(TAG, "Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
            listenerMap.remove(config);
        }
        Log.d(TAG, "AdColony cache Ad finished!!");
    }

    public void showAd(final AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.d(TAG, "AdColony play Ad called!!");
        try {
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                Log.e(TAG, "Play Ad Failed. Invalid Zone.");
                requestFailed("Play Ad Failed. Invalid Zone.", failureCallback);
                return;
            } else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                Log.e(TAG, "Play Ad Failed. Wrong AdConfig");
                requestFailed("Play Ad Failed. Wrong AdConfig", failureCallback);
                return;
            }
            if (adColonyAdConfig == null)
                adColonyAdConfig = config.clone();

            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                Log.d(TAG, "AdColony play ad called as v4vc ad is available and ready !!");
                // Recorded before the show so that onReward's null check passes for this and later
                // rewards.
                lastCompletedAdConfig = config;
                // The reward goes to a new listener carrying this show's config, not to the fetch
                // listener; it replaces any reward listener set before.
                AdColony.setRewardListener(new AdListener(config));
                ad.show();
            } else {
                Log.i(TAG, "No Ad is currently available!");
                requestFailed("No Ad is currently available!", failureCallback);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
    }

    /**
     * Reports the failure first, then releases the lock so another config can be used.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Answers from the cache only and never sets the lock.
     */
    public boolean checkAdAvailable(final AdConfig config) {
        try {
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                Log.d(TAG, "Invalid zoneid");
                return false;
            } else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                Log.e(TAG, "Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                Log.d(TAG, "AdColony ad is available and ready !!");
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }

    /**
     * Does nothing once the fetch for this config has settled and left listenerMap.
     */
    public void notifyTimeOut(AdConfig adConfig){
        if(listenerMap.get(adConfig) != null){
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    private class AdListener extends AdColonyInterstitialListener implements AdColonyRewardListener {
        private AdConfig adConfig;
        /**
         * Set by whichever of timeout, fill or no fill comes first, so the shared callback hears
         * at most one of them.
         */
        private boolean isTimedOut = false;
        AdListener(final AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * Marks the fetch settled and drops the lock without calling the callback, so a later fill
         * or no fill stays silent.
         */
        void notifyTimeout(){
            isTimedOut = true;
            String reason = "Time Out In Fetching Ad";
            Log.e(TAG, reason);
            listenerMap.remove(adConfig);
            adColonyAdConfig = null;
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            Log.d(TAG, "onClosed");
            // Releases the lock; AdManager is told of completion before it is told of the close.
            adColonyAdConfig = null;
            // a shown ad is used up: the next fetch requests a new one
            adMap.values().remove(ad);
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            Log.d(TAG, "onRequestNotFilled called!!");
            if(!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                // The lock is released before the callback runs, so the callback can start a new
                // fetch with another config.
                adColonyAdConfig = null;
                callback.onFailure("Ad Not Available !");
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            Log.d(TAG, "onAdColonyAdStarted called!!");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            if(!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(amount);
                listenerMap.remove(adConfig);
            }
            // The ad is cached even after a timeout, so a late fill still serves a later
            // checkAdAvailable or showAd.
            String zoneId = getZoneId(adConfig);
            adMap.put(zoneId, adColonyInterstitial);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            // Only logs; expiry is caught by the isExpired checks before an ad is used.
            Log.d(TAG, "onExpiring");
        }

        /**
         * Grants only for a successful reward, after a show was recorded and when this listener's
         * config is rewarded; a reward amount of 5 calls adGratified with 5.0. The reward listener
         * is removed whether or not a grant happens, unless an exception is thrown first.
         */
        @Override
        public void onReward(AdColonyReward reward) {
            try {
                if (reward.success()) {
                    Log.d(TAG, "onAdColonyV4VCReward is success. Reward amount: " + reward.getRewardAmount() + "");
                    if (lastCompletedAdConfig != null && adConfig.isRewarded) {
                        double value = (double) reward.getRewardAmount();
                        AdManager.getInstance().adGratified(adConfig, value, adNetworkInfo);
                    }
                }
                AdColony.removeRewardListener();
            } catch (Throwable e){
                Log.e(TAG,"Gratify failed");
            }
        }
    }
}
