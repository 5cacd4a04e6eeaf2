/*
 * Connects the Millennial Media SDK to the AdNetwork interface for non-rewarded interstitials and
 * for banners. initNetwork requires an Activity context and the SDK classes, then posts SDK
 * initialisation and manager creation to the UI thread. isInitialised turns true only after that
 * posted work finishes. Interstitial calls and banner loads pass a placement id from
 * getPlacementId. That method reads it from a JSON screen mapping in the custom data and falls
 * back to the config's screen name.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.millennialmedia.MMSDK;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Millennial.MillennialBannerManager;
import com.tellalin.thirdparty.Millennial.MillennialInterstitialManager;

import org.json.JSONObject;

@Keep
public class MillennialNetwork implements AdNetwork {

    private static final String TAG = MillennialNetwork.class.getName();

    /**
     * Activity from initNetwork, passed to the interstitial manager on fetch and show; it is set
     * before the SDK check, so it stays set even if that check fails.
     */
    private Context context = null;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    private MillennialInterstitialManager interstitialManager;
    private MillennialBannerManager bannerManager;

    @Override
    public void initNetwork(final Context context, AdNetworkInfo adNetworkInfo) {
        // Stored before the lock and before any check, so every call replaces the info returned by
        // getAdNetworkInfo and read by getPlacementId, even when initialisation is skipped or
        // fails.
        this.adNetworkInfo = adNetworkInfo;

        // Serialises init calls across all instances, but the lock covers only the posting of the
        // runnable, not the UI-thread work it schedules.
        synchronized (MillennialNetwork.class) {

            if (isInitialized) {
                Log.d(TAG, "Network already initialized !");
                return;
            }

            if (!(context instanceof Activity)) { //Activity needed by Millennial Media
                Log.e(TAG, "Init Configurations Error. Needs Activity context");
                return;
            }

            this.context = context;

            if (!sdkEnabled()) {
                Log.e(TAG, " Init Configurations Error!");
                return;
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs later on the UI thread. Until it finishes, isInitialised() stays
                    // false, and another initNetwork call made in that window passes the guard and
                    // posts a second init, which finds the first done and stops here.
                    if (MillennialNetwork.this.isInitialized) {
                        return;
                    }
                    try {
                        // The SDK is initialised with the Application taken from the Activity, on
                        // the UI thread.
                        MMSDK.initialize(((Activity) context).getApplication());
                        interstitialManager = new MillennialInterstitialManager(MillennialNetwork.this.adNetworkInfo);
                        bannerManager = new MillennialBannerManager();
                        MillennialNetwork.this.isInitialized = true;
                    } catch (Throwable t) {
                        Log.e(TAG, " Init Configurations Error or SDK Error!");
                    }
                }
            });

        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> cachingCallback) {
        // interstitialManager is created only inside the UI-thread runnable, so this needs that
        // initialisation to have completed.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) { //Currently only supports InterstitialAd
            interstitialManager.fetchAd(adConfig, cachingCallback, context, getPlacementId(adConfig));
        } else {
            cachingCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> showCallback) {
        Log.i(TAG, "Play Ad Called");

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) { //Currently only supports InterstitialAd
            interstitialManager.showAd(adConfig, showCallback, context, getPlacementId(adConfig));
        } else {
            showCallback.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> adCheck) {

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) { //Currently only supports InterstitialAd
            if (interstitialManager.isInterstitialAvailable(adConfig, getPlacementId(adConfig))) {
                adCheck.onSuccess(null);
            } else {
                adCheck.onFailure("No Ad Available.");
            }
        } else {
            adCheck.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> bannerCallbacks) {
        // No format check is made here; the placement id comes from the same screen mapping as
        // interstitials, including its non_incent rule.
        bannerManager.loadBanner(adConfig, bannerUnit, bannerCallbacks, getPlacementId(adConfig));
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Banner timeouts are not forwarded to the banner manager.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.notifyCachingTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {

        if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            return !adConfig.isRewarded; // only non-incent interstitials supported
        else if (AdFormat.BANNER == adConfig.adFormat)
            return true; // All Banners supported.

        return false;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }


    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean fromCache) {
        return true;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    /**
     * Worked case: screens_mapping_data {"menu": {"non_incent": 1, "network_screen": " abc "}}
     * with screenName "menu" gives "abc". A screen absent from the mapping gives "menu" itself. A
     * mapping with non_incent 0 gives "".
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {

            try {
                JSONObject json = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                // optString returns a nested object's text form too, so the screen's entry may be
                // stored either as a JSON object or as a string holding JSON.
                String mapData = json.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isInterstitial = mapObj.optInt("non_incent");
                    // Any non_incent other than 1, including a missing one read as 0, returns the
                    // empty string at once and skips the screen-name fallback below.
                    if (isInterstitial == 1) {
                        placementId = mapObj.optString("network_screen", "").trim();
                    } else {
                        Log.e(TAG, "Failed.Requesting rewarded interstitial from facebook.");
                        return placementId;
                    }
                }
            } catch (Exception e) {
                // Malformed JSON leaves placementId empty, so the screen name is used instead.
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        // Reached when the mapping key is absent, the screen has no entry, or network_screen is
        // blank after trimming.
        if (placementId.length() == 0)
            placementId = adConfig.screenName;

        return placementId;
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("com.millennialmedia.MMSDK");
            // Both classes must load for the SDK to count as present; any Throwable from the
            // lookup counts as absent.
            Class.forName("com.millennialmedia.InterstitialAd");
            return true;
        } catch (Throwable ignored) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }

}
