/*
 * Caches Facebook interstitial ads per AdConfig and shows them on request. fetchAd resolves a
 * placement id from the screen-mapping JSON and creates an InterstitialAd, then starts its load on
 * the UI thread of the given Activity. The listener stores the loaded ad and reports once through
 * the callback held on the manager. facebookAdConfig works as a lock: while it is set, calls with
 * another config are refused, and it is cleared on failures, timeout, load error and dismissal.
 * showAd displays a stored loaded ad, and the listener forwards displayed, completed and closed
 * events to AdManager before releasing the ad.
 */
package com.tellalin.thirdparty.Facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookInterstitialManager {

    private AdNetworkInfo adNetworkInfo;
    private Map<AdConfig, InterstitialAd> adMap = new HashMap<>();
    private static final String TAG = FacebookInterstitialManager.class.getName();
    private String testDeviceId = "";
    /**
     * Also marks that a fetch's outcome was reported: onError and onAdLoaded set it after calling
     * back, so each fetch calls back at most once until the next fetch clears it.
     */
    private boolean isTimedOut;
    /**
     * Callbacks of the latest fetch that reached the load step; the listener reports here.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private AdConfig facebookAdConfig;

    public FacebookInterstitialManager(AdNetworkInfo network, String testDeviceId) {
        this.adNetworkInfo = network;
        this.testDeviceId = testDeviceId;
    }

    /**
     * A stored ad that still reports loaded gives success with 0.0 at once; otherwise a new load
     * starts. context must be an Activity, since the cast for runOnUiThread otherwise throws into
     * the catch below.
     */
    public void fetchAd(AdConfig config,
                        Callbacks.WithSuccessAndFailure<Double, String> callbacks, final Context context) {
        Log.i(TAG, " cache Ad called !");
        final FacebookAdListener listener = new FacebookAdListener(config);

        try {
            // A mismatch fails without clearing the lock held for the other config.
            if (facebookAdConfig != null && !config.equals(facebookAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (facebookAdConfig == null) {
                facebookAdConfig = config.clone();
            }

            String placementId = getPlacementId(config);

            if (TextUtils.isEmpty(placementId)) {
                // requestFailed also releases the lock.
                requestFailed("Ad Caching Failed", callbacks);
                return;
            }

            InterstitialAd ad = adMap.get(config);

            if (ad != null && ad.isAdLoaded()) {
                callbacks.onSuccess(0.0);
                return;
            }
            callback = callbacks;

            final InterstitialAd interstitialAd = new InterstitialAd(context, placementId);
            interstitialAd.setAdListener(listener);
            listener.setInterstitialAd(interstitialAd);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (testDeviceId != null && testDeviceId.length() > 0) {
                        List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                        for (String deviceId : testDeviceIdList) {
                            Log.d(TAG, "Test Device Id for Facebook Ad: " + deviceId);
                        }
                        AdSettings.addTestDevices(testDeviceIdList);
                    }
                    interstitialAd.loadAd();
                }
            });
            // Re-arms the listener so the new load's outcome is reported, even after an earlier
            // timeout.
            isTimedOut = false;
        } catch (Throwable e) {
            // The load never started, so the lock is released for the next fetch.
            facebookAdConfig = null;
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callbacks.onFailure("Cache Ad Failed");
        }
    }

    /**
     * Only failures come back here; a successful show is reported through onInterstitialDisplayed
     * to AdManager. An empty placement id, or no loaded ad, drops the stored entry and releases
     * the lock.
     */
    public void showAd(AdConfig config,
                       final Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Show interstitial called !");
        String placementId = getPlacementId(config);

        try {
            if (TextUtils.isEmpty(placementId)) {
                adMap.remove(config);
                requestFailed("interstitial Not Available !", failureCallback);
                return;
            }

            // As in fetchAd, a mismatch leaves the other config's lock in place.
            if ((facebookAdConfig != null) && !config.equals(facebookAdConfig)) {
                failureCallback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
                return;
            }

            // Showing without an earlier fetch takes the lock; it is released by dismissal, or by
            // requestFailed when no ad is ready.
            if (facebookAdConfig == null) {
                facebookAdConfig = config.clone();
            }

            InterstitialAd interstitialAd = adMap.get(config);

            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                interstitialAd.show();
            } else {
                Log.i(TAG, "No interstitial is currently available !");
                adMap.remove(config);
                requestFailed("Show interstitial failed", failureCallback);
            }
        } catch (Throwable e) {
            adMap.remove(config);
            requestFailed("Show interstitial failed", failureCallback);
        }
    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        facebookAdConfig = null;
        failureCallback.onFailure(msg);
    }

    /**
     * The lock check applies only when a placement id resolves; the result is true only for a
     * stored ad that reports itself loaded.
     */
    public boolean isInterstitialAvailable(AdConfig config) {
        try {
            String placementId = getPlacementId(config);
            if (!TextUtils.isEmpty(placementId)) {
                if (facebookAdConfig != null && !config.equals(facebookAdConfig)) {
                    Log.e(TAG, "Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }

            InterstitialAd interstitialAd = adMap.get(config);

            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                Log.d(TAG, "ad is available and ready !!");
                return true;
            }

            return false;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
            return false;
        }
    }

    /**
     * Same lookup as the banner manager: the mapped "network_screen" is used only when
     * "non_incent" is 1, another flag yields "", and everything else falls back to screenName.
     */
    private String getPlacementId(AdConfig config) {
        String placementId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isInterstitial = mapObj.optInt("non_incent");

                    if (isInterstitial != 1) {
                        Log.e(TAG, "Failed.Requesting rewarded interstitial from facebook.");
                        return placementId;
                    }
                    placementId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        if (placementId.length() == 0) {
            placementId = config.screenName;
        }
        return placementId;
    }

    /**
     * Suppresses the pending fetch's callback and releases the lock, so another config can be
     * fetched while the old load may still finish.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Interstitial";
        Log.e(TAG, reason);
        facebookAdConfig = null;
    }

    /**
     * Built per fetch with the caller's config, not the pinned clone; that config keys the stored
     * ad and the AdManager events.
     */
    private class FacebookAdListener implements InterstitialAdListener {
        private final AdConfig adConfig;
        private InterstitialAd interstitialAd = null;

        void setInterstitialAd(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        FacebookAdListener(AdConfig config) {
            this.adConfig = config;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Only the first outcome after a fetch is reported; the flag then blocks a later load
            // or error callback.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure(adError.getErrorMessage());
                facebookAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Log.i(TAG, " onAdLoadSucceeded !");
            // Stored even after a timeout, so a late load can still be shown and reported by
            // isInterstitialAvailable. An ad it replaces is released.
            InterstitialAd replaced = adMap.put(adConfig, interstitialAd);
            if (replaced != null && replaced != interstitialAd) {
                replaced.destroy();
            }
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Log.i(TAG, " onInterstitialDisplayed !");
            // Reported to AdManager with the fetch's config, which is how a successful show
            // reaches the SDK.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Log.i(TAG, " onAdDismissed !");
            // Completed is reported before closed. Removing and releasing the ad and releasing the
            // lock lets the next fetch load a fresh ad for any config.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            interstitialAd.destroy();
            facebookAdConfig = null;
        }
    }

}
