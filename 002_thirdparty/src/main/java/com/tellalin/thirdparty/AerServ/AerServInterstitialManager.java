/*
 * Preloads and shows AerServ interstitials, rewarded or not, keyed by the placement ID resolved
 * from the screen-mapping JSON. fetchAd builds an AerServInterstitial with preloading on and
 * stores the fetch callback in a field. On PRELOAD_READY the AdListener puts the ad into adMap,
 * where showAd and isInterstitialAvailable find it. A single aerServAdConfig gates all three entry
 * points until a dismiss, failure or timeout clears it. The shared isTimedOut flag lets a load
 * result reach the callback only once and not after a timeout. Display, completion, dismissal and
 * reward events go to the AdManager singleton.
 */
package com.tellalin.thirdparty.AerServ;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.aerserv.sdk.AerServVirtualCurrency;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages AerServ Video Ads. (SDK level implementation of AerServ Sdk).
 */
public class AerServInterstitialManager {
    private static final String TAG = AerServInterstitialManager.class.getName();

    /**
     * To check the status of Ad.
     */
    private boolean isTimedOut = false;

    /**
     * Manages the interstitial ads.
     */
    private Map<String, AerServInterstitial> adMap = new HashMap<>();

    /**
     * Network ID required to access the required adapters.
     */
    private AdNetworkInfo adNetworkInfo;

    /**
     * Callback to report the status of ad.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    /**
     * AdConfig of the request currently in progress.
     */
    private AdConfig aerServAdConfig = null;

    /**
     * Ad provides configurable virtual currency (Reward) amount.
     */
    private double amount = 0;

    /**
     * AerServ interstitial manager constructor.
     *
     * @param adNetworkInfo Network Id and other variables required to access the interstitial ads.
     */
    public AerServInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    /**
     * Caches AerServ ad based on their placement ID.
     */
    public void fetchAd(AdConfig adConfig,
                        Callbacks.WithSuccessAndFailure<Double, String> callback,
                        Context context) {
        Log.i(TAG, " cache Ad called !");
        // Each fetch gets its own listener carrying this adConfig, which its later display, close
        // and reward reports use.
        AdListener listener = new AdListener(adConfig);
        try {
            final String placementId = getPlacementId(adConfig);
            // Empty when the mapping's incent flag disagrees with adConfig.isRewarded, which
            // returns "" with no fallback, or when the screen name itself is empty.
            if (TextUtils.isEmpty(placementId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }
            // Only one config may be active at a time: a different one is refused without changing
            // state.
            if (this.aerServAdConfig != null
                    && !adConfig.equals(this.aerServAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (this.aerServAdConfig == null) {
                this.aerServAdConfig = adConfig.clone();
            }
            // Presence in adMap alone means ready, since only PRELOAD_READY stores entries.
            AerServInterstitial interstitialAd = adMap.get(getPlacementId(adConfig));
            if (interstitialAd != null) {
                callback.onSuccess(amount);
                return;
            }

            // Only the latest callback is kept, and the listener reads this field when the preload
            // finishes.
            this.callback = callback;

            final AerServConfig config = new AerServConfig(context, placementId);
            // With preload set, readiness is reported by the PRELOAD_READY event handled in
            // AdListener, after which showAd can call show().
            config.setPreload(true);
            config.setEventListener(listener);
            config.setDebug(TellalinAds.Debugging.isEnabled());
            final AerServInterstitial aerServInterstitial = new AerServInterstitial(config);
            listener.setPlacementId(placementId);
            listener.setInterstitialAd(aerServInterstitial);
            // Cleared only after setup succeeded. The catch below sets the flag instead, so a
            // failed setup reports no load result.
            isTimedOut = false;
        } catch (Throwable exception) {
            this.aerServAdConfig = null;
            Log.e(TAG, exception.getMessage(), exception);
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");
        }
    }


    @SuppressWarnings("unused")
    public void showAd(AdConfig adConfig,
                       Callbacks.WithOnlyFailure<String> failureCallback,
                       Context context) {
        Log.i(TAG, " show Interstitial called!!");
        String adUnitId = "";
        try {
            adUnitId = getPlacementId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !",
                        failureCallback);
                return;
            }
            // A mismatched config fails without clearing aerServAdConfig, unlike the other failure
            // paths, which use requestFailed.
            if (this.aerServAdConfig != null
                    && !adConfig.equals(this.aerServAdConfig)) {
                failureCallback
                        .onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (this.aerServAdConfig == null)
                this.aerServAdConfig = adConfig.clone();


            AerServInterstitial interstitialAd = adMap.get(getPlacementId(adConfig));
            if (interstitialAd != null) {
                // Showing does not remove the entry. It leaves adMap on AD_DISMISSED or on a later
                // show failure.
                interstitialAd.show();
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
     * Releases the held config before reporting, so that the next fetch may use a different
     * AdConfig.
     */
    private void requestFailed(String string,
                               Callbacks.WithOnlyFailure<String> failureCallback) {
        this.aerServAdConfig = null;
        failureCallback.onFailure(string);
    }

    /**
     * Checks for the availability of the ads based on their PlacementID.
     *
     * @return availability of ads.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        // Never throws and never changes state. A mismatched config, a missing entry or any
        // exception reads as unavailable.
        try {
            String zoneId = getPlacementId(adConfig);
            if (!TextUtils.isEmpty(zoneId)) {
                if (this.aerServAdConfig != null
                        && !adConfig.equals(this.aerServAdConfig)) {
                    Log.e(TAG,
                            "Fetch Ad Failed. Wrong AdConfig.");
                    return false;
                }
            }

            AerServInterstitial serv = adMap.get(getPlacementId(adConfig));
            if (serv == null) {
                return false;
            } else {
                Log.d(TAG, " ad is available and ready !!");
                return true;
            }

        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        return false;
    }

    /**
     * Retrieves the PlacementID for Ad.
     *
     * @return PlacementID of Ad.
     */
    private String getPlacementId(AdConfig adConfig) {
        // The mapping must agree with the request: rewarded needs incent 1, and non-rewarded needs
        // incent 0, which is also what a missing incent reads as. For example,
        // {"lobby":{"incent":0,"network_screen":"p7"}} yields p7 for a non-rewarded lobby request
        // but "" for a rewarded one, with no screenName fallback.
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonBody = new JSONObject(adNetworkInfo.getCustomData().get(
                        "screens_mapping_data"));
                String mapData = jsonBody.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isRewarded = mapObj.optInt("incent");

                    if (adConfig.isRewarded) {
                        if (isRewarded != 1) {
                            Log.e(TAG,
                                    "Failed. Dashboard setting and adconfig request not matching.");
                            return placementId;
                        }

                        placementId = mapObj.optString("network_screen", "").trim();
                    } else {
                        if (isRewarded != 0) {
                            Log.e(TAG,
                                    "Failed. Dashboard setting and adconfig request not matching.");
                            return placementId;
                        }

                        placementId = mapObj.optString("network_screen", "").trim();
                    }


                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }

        return placementId;
    }

    /**
     * After this, a late PRELOAD_READY still stores the ad but no longer calls back, and the
     * config is freed for another fetch.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        this.aerServAdConfig = null;
        Log.e(TAG, reason);
    }

    /**
     * Reports the Ad state to the AdManager and the fetch callback.
     */
    private class AdListener implements AerServEventListener {
        /**
         * placementId and interstitialAd are filled in by fetchAd after the listener has been
         * attached to the AerServConfig.
         */
        private String placementId = "";
        private AerServInterstitial interstitialAd = null;

        void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        void setInterstitialAd(AerServInterstitial interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        private AdConfig adConfig;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onAerServEvent(AerServEvent event, List list) {

            switch (event) {
                case PRELOAD_READY:
                    Log.i(TAG, " onAdLoadSucceeded !!");
                    // Stored even after a timeout, so a late preload still becomes available to
                    // showAd.
                    adMap.put(placementId, interstitialAd);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onSuccess(amount);
                    }
                    break;

                // This manager reports AD_LOADED to AdManager as the ad being displayed.
                case AD_LOADED:
                    Log.i(TAG, " onAdOpened !");
                    AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                    break;

                case AD_DISMISSED:
                    Log.i(TAG, " onAdClosed !!");
                    adMap.remove(placementId);
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                    // Dismissal frees the config so that another AdConfig may fetch.
                    aerServAdConfig = null;
                    break;

                case AD_COMPLETED:
                    Log.i(TAG, " onVideoCompleted !! ");
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                    // Gratification uses the amount field, which an earlier VC_REWARDED event may
                    // have replaced.
                    if (adConfig.isRewarded) {
                        AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
                    }
                    break;

                case AD_FAILED:
                    Log.i(TAG, " onError !! " + list.get(0));
                    // Once a result or a timeout has been handled, AD_FAILED is only logged, and
                    // aerServAdConfig then stays set.
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onFailure("Ad Load Failed ! " + list.get(0));
                        aerServAdConfig = null;
                    }
                    break;

                case VC_REWARDED:
                    AerServVirtualCurrency virtualCurrency = (AerServVirtualCurrency) list.get(0);
                    // The amount is replaced with the currency's amount. It stays replaced for later
                    // fetch successes and gratifications. The fall-through into default only breaks.
                    amount = virtualCurrency.getAmount().doubleValue();
                default:
                    break;
            }

        }
    }
}
