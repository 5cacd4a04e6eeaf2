/*
 * Loads and plays AdColony interstitials for one ad network entry, and serves only non-rewarded
 * configs. fetchAd turns a config into a zone id through getZoneId and requests an interstitial
 * with an AdListener. That listener's fill callback caches the ad per zone, and checkAdAvailable
 * and showAd read from that cache. The field adColonyAdConfig locks the manager to one AdConfig at
 * a time: fetch and show set it, calls with a different config are refused, and failure, timeout,
 * no fill or close clear it. notifyTimeOut stops a pending fetch from reporting.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdColonyInterstitialManager {

    private static final String TAG = AdColonyInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Maps each zone id to its last filled interstitial; a new fill for the same zone replaces the
     * entry, and closing the ad removes it.
     */
    private Map<String, AdColonyInterstitial> adMap = new HashMap<>();
    /**
     * Holds the callback of the most recent fetch that issued a request; every listener reports
     * through this field, so a later request redirects the result of an earlier pending one.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Holds the config the manager is locked to; null means any config is accepted.
     */
    private AdConfig adColonyAdConfig = null;
    /**
     * Maps each config to its pending listener, using AdConfig's equals and hashCode, so
     * notifyTimeOut can reach the listener of a fetch that has not settled.
     */
    private Map<AdConfig, AdListener> listenerMap = new HashMap<>();

    public AdColonyInterstitialManager(final AdNetworkInfo network) {
        adNetworkInfo = network;
    }

    /**
     * Looks up the config's screenName in the screens_mapping_data JSON; for example
     * {"home":{"non_incent":1,"network_screen":" z1 "}} with screen home gives z1. A missing
     * entry, bad JSON or a blank network_screen falls back to the screenName itself.
     */
    private String getZoneId(AdConfig info)
    {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data"))
        {
            try
            {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(info.screenName);
                if(!TextUtils.isEmpty(mapData))
                {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isNonRewardedInterstitial = mapObj.optInt("non_incent");
                    if(isNonRewardedInterstitial == 1)
                        zoneId = mapObj.optString("network_screen", "").trim();
                    else{
                        Log.e(TAG,"Failed!.Requesting rewarded interstitial from adcolony." );
                        // An entry not flagged non_incent returns an empty id, which every caller
                        // treats as an invalid config.
                        return zoneId;
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }
        if (zoneId.length() == 0)
            zoneId = info.screenName;
        return zoneId;
    }

    public void fetchAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callbacks)
    {
        Log.d(TAG,"AdColony cache ad called!!");
        try {
            // Rewarded configs are refused before any lookup and before the lock is set.
            if(config.isRewarded) {
                Log.i(TAG,"Rewarded interstitial is requested !");
                callbacks.onFailure("Invalid Ad Config.");
                return;
            }
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId))
            {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }
            else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig))
            {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            // The first accepted config becomes the lock, and a successful fill does not clear it,
            // so the lock holds until the ad closes or a later call fails.
            if (adColonyAdConfig == null)
                adColonyAdConfig = config.clone();

            AdColonyInterstitial ad = adMap.get(zoneId);
            // A new request is made only when no unexpired ad is cached for the zone; a cached ad
            // reports success at once with 0.0.
            if(ad == null || ad.isExpired())
            {
                callback = callbacks;
                AdListener listener = new AdListener(config);
                AdColony.requestInterstitial(zoneId, listener);
                // Registered after the request so notifyTimeOut can find it; the catch below
                // removes it again if the request throws.
                listenerMap.put(config,listener);
            }
            else {
                callbacks.onSuccess(0.0);
            }
        }
        catch (Throwable e)
        {
            // Any failure releases the lock and the pending listener before it is reported.
            adColonyAdConfig = null;
            listenerMap.remove(config);
            Log.e(TAG,"Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
        }
        Log.d(TAG, "AdColony cache Ad finished!!");
    }

    public void showAd(final AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback)
    {
        Log.d(TAG, "AdColony play Ad called!!");
        try {
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId))
            {
                Log.e(TAG,"Play Ad Failed. Invalid Zone.");
                requestFailed("Play Ad Failed. Invalid Zone.", failureCallback);
                return;
            }
            else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig))
            {
                Log.e(TAG,"Play Ad Failed. Wrong AdConfig");
                requestFailed("Play Ad Failed. Wrong AdConfig", failureCallback);
                return;
            }
            if(adColonyAdConfig == null)
                adColonyAdConfig = config.clone();

            AdColonyInterstitial ad = adMap.get(zoneId);
            // Only a cached, unexpired ad is shown; the listener attached at fetch time then
            // receives the opened and closed events.
            if(ad != null && !ad.isExpired()) {
                Log.d(TAG,"AdColony play ad called as v4vc ad is available and ready !!");
                ad.show();
            }
            else {
                Log.i(TAG,"No Ad is currently available!");
                requestFailed("No Ad is currently available!!", failureCallback);
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG,"Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
    }

    /**
     * Answers from the cache only and, unlike fetch and show, never sets the lock.
     */
    public boolean checkAdAvailable(final AdConfig config)
    {
        try {
            String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId))
            {
                return false;
            }
            else if (adColonyAdConfig != null && !config.equals(adColonyAdConfig))
            {
                Log.e(TAG,"Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            AdColonyInterstitial ad = adMap.get(zoneId);
            if(ad != null && !ad.isExpired())
            {
                Log.d(TAG,"AdColony ad is available and ready !!");
                return true;
            }
            else {
                return false;
            }
        }
        catch (Throwable e){
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }

    /**
     * Reports the failure first, then releases the lock so another config can be used.
     */
    public void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback)
    {
        failureCallback.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Does nothing once the fetch for this config has settled and left listenerMap.
     */
    public void notifyTimeOut(AdConfig adConfig){
        if(listenerMap.get(adConfig) != null){
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    private class AdListener extends AdColonyInterstitialListener{
        private AdConfig adConfig;
        /**
         * Set by whichever of timeout, fill or no fill comes first, so the shared callback hears
         * at most one of them from this listener.
         */
        private boolean isTimedOut = false;
        AdListener(final AdConfig adConfig)
        {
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
                callback.onFailure("Ad Not Available !");
                adColonyAdConfig = null;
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
                callback.onSuccess(0.0);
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
    }
}
