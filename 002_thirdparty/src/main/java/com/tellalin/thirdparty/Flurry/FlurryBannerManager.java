/*
 * Fetches Flurry banners for ad configs and places each one in the first container of the given
 * BannerUnit. The ad unit comes from the network's screen mapping JSON. loadBanner creates a
 * listener for each load and keeps it in listenerMap while the fetch is pending. On success the
 * listener stores the displayed banner in adMap, where later loads reuse it and destroyBanner
 * releases it. notifyCachingTimeout settles a pending load without reporting anything, so
 * whichever of fetched, fetch error, timeout or setup exception comes first decides the outcome.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdTargeting;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads one Flurry banner per AdConfig into the first container of a BannerUnit. A listener's
 * isTimedOut means its fetch result is already settled, so each load reports to its callback at
 * most once.
 */
public class FlurryBannerManager {

    private static final String TAG = FlurryBannerManager.class.getName();
    /**
     * Its screens_mapping_data entry is read again on every getAdUnitId call.
     */
    private AdNetworkInfo adNetworkInfo;
    /**
     * Banners that were fetched and displayed, one per config; an entry makes loadBanner succeed
     * at once and stays until destroyBanner.
     */
    private Map<AdConfig, FlurryAdBanner> adMap = new HashMap<>();
    /**
     * Listeners of loads still waiting for a fetch result, so notifyCachingTimeout can find and
     * settle them; an entry is removed when its load settles.
     */
    private Map<AdConfig, FlurryBannerListener> listenerMap = new HashMap<>();

    public FlurryBannerManager(AdNetworkInfo info) {
        adNetworkInfo = info;
    }

    /**
     * Calls onSuccess with null when a banner is fetched or already stored for config. Calls
     * onFailure when the mapping yields no ad unit, a FETCH error occurs or setup throws. Makes no
     * call if notifyCachingTimeout settles the load first.
     */
    public void loadBanner(AdConfig config, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, Context context) {

        Log.i(TAG, " cache Ad called !!");

        String adUnitId = getAdUnitId(config);

        if (TextUtils.isEmpty(adUnitId)) {
            callbacks.onFailure("Invalid Ad Unit");
            return;
        }

        // Created before the try so the catch can mark it settled.
        FlurryBannerListener listener = new FlurryBannerListener(config, callbacks);

        try {

            FlurryAdBanner adUnit = adMap.get(config);
            // A banner already stored for this config counts as success; no fetch is made and the
            // new listener is never registered.
            if (adUnit != null) {
                callbacks.onSuccess(null);
                return;
            }

            // The first container receives the ad; an empty list ends in the catch below as a failure.
            TellalinBannerView container = bannerUnit.getContainerList().get(0);

            FlurryAdBanner flurryAdBanner = new FlurryAdBanner(context, container, adUnitId);
            FlurryAdTargeting flurryAdTargeting = new FlurryAdTargeting();

            // Test ads are requested only while SDK debugging is enabled.
            flurryAdTargeting.setEnableTestAds(TellalinAds.Debugging.isEnabled());

            flurryAdBanner.setTargeting(flurryAdTargeting);
            flurryAdBanner.setListener(listener);

            // Registered just before fetchAd so a timeout reaches this load.
            listenerMap.put(config, listener);
            flurryAdBanner.fetchAd();

        } catch (Throwable e) {

            Log.e(TAG, e.getMessage(), e);
            // Marks the listener settled so that, if fetchAd had already started, a later
            // onFetched or onError cannot report a second time.
            listener.isTimedOut = true;
            callbacks.onFailure(" Ad Caching Failed");
        }
    }


    private String getAdUnitId(AdConfig config) {

        // Stays empty, which loadBanner treats as failure, when the mapping is absent, unparsable,
        // has no entry for the screen or is not marked non_incent.
        String adUnitId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {

            try {

                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                // Each screen name maps to a JSON string that is parsed again below; for example
                // {"home":"{\"non_incent\":1,\"network_screen\":\" 123 \"}"} gives ad unit 123 for
                // screen home.
                String mapData = mappingObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {

                    JSONObject mapObj = new JSONObject(mapData);

                    // optInt returns 0 when the key is missing, so only an explicit 1 yields an ad
                    // unit.
                    int isBanner = mapObj.optInt("non_incent");

                    if (isBanner == 1) {
                        adUnitId = mapObj.optString("network_screen", "").trim();
                    } else {
                        Log.e(TAG, "Failed.Requesting rewarded banner.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }

        return adUnitId;
    }

    public void destroyBanner(AdConfig adConfig) {

        // Does nothing for a config with no stored banner, such as one whose fetch has not
        // succeeded.
        FlurryAdBanner unit = adMap.get(adConfig);
        if (unit != null) {
            unit.destroy();
            adMap.remove(adConfig);
        }
    }

    /**
     * Only marks the config's fetch as settled so a late onFetched or onError is dropped; the
     * caller gets no callback from here.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {

        // Removing the entry means a repeated timeout, or a load that already settled, finds
        // nothing to mark.
        FlurryBannerListener listener = listenerMap.remove(adConfig);
        if (listener != null) {
            listener.isTimedOut = true;
        }
        String reason = "Time Out In Fetching Ad";
        Log.e(TAG, reason);
    }

    private class FlurryBannerListener implements FlurryAdBannerListener {

        private final AdConfig adConfig;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
        /**
         * Set once the load is settled by success, fetch error, timeout or setup exception, not
         * only by a timeout.
         */
        private boolean isTimedOut;

        FlurryBannerListener(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.adConfig = config;
            this.callback = callback;
        }

        @Override
        public void onFetched(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onFetched !! ");
            // The first of fetched, error or timeout wins; a banner arriving after a timeout is
            // released, neither stored nor displayed.
            if(!isTimedOut) {
                isTimedOut = true;
                // The two-argument remove drops the entry only while it still maps to this
                // listener, so a newer load's listener for the same config stays registered.
                listenerMap.remove(adConfig, this);
                callback.onSuccess(null);
                adMap.put(adConfig, flurryAdBanner);
                flurryAdBanner.displayAd();
            } else {
                flurryAdBanner.destroy();
            }
        }

        @Override
        public void onRendered(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onRendered !! ");
        }

        @Override
        public void onShowFullscreen(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onShowFullscreen !! ");
        }

        @Override
        public void onCloseFullscreen(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onCloseFullscreen !! ");
        }

        @Override
        public void onAppExit(FlurryAdBanner flurryAdBanner) {
            Log.e(TAG, "banner leave app ");
            // Leaving the app through the banner releases the stored banner, so the next load for
            // this config fetches a new one.
            destroyBanner(adConfig);
        }

        @Override
        public void onClicked(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onClicked !! ");
        }

        @Override
        public void onVideoCompleted(FlurryAdBanner flurryAdBanner) {
            Log.i(TAG, " onVideoCompleted !! ");
        }

        @Override
        public void onError(FlurryAdBanner flurryAdBanner, FlurryAdErrorType flurryAdErrorType, int errorCode) {

            Log.i(TAG, " banner onError !! " + errorCode + " : " + flurryAdErrorType);

            // Only FETCH errors settle the load; errors of other types are logged and leave it
            // pending.
            if ( !isTimedOut && FlurryAdErrorType.FETCH == flurryAdErrorType) {

                isTimedOut = true;
                listenerMap.remove(adConfig, this);
                callback.onFailure("Ad Load Failed " + errorCode);
                // the failed banner never entered adMap
                flurryAdBanner.destroy();
            }
        }
    }
}
