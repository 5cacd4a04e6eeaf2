/*
 * Loads AerServ banners into the first container of a BannerUnit, keeping at most one loaded
 * banner and one pending load per AdConfig. loadBanner resolves the placement ID and answers at
 * once if adMap already holds a banner. Otherwise it cancels any pending load for the same config,
 * then builds and shows a new banner on the UI thread with its own BannerListener. That listener
 * receives the AerServ events: it moves a loaded banner into adMap and the container, or kills it
 * on failure, and its own isTimedOut flag allows one outcome per load. destroyBanner and
 * notifyCachingTimeout release entries from the two maps.
 */
package com.tellalin.thirdparty.AerServ;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages AerServ banner ads. (SDK level implementation of AerServ Sdk).
 */
public class AerServBannerManager {
    private static final String TAG = AerServBannerManager.class.getName();

    /**
     * adMap holds banners that finished loading, and listenerMap holds listeners of loads still
     * pending. Both are keyed by AdConfig, so AdConfig's equals and hashCode decide which requests
     * share an entry.
     */
    private Map<AdConfig, AerServBanner> adMap = new HashMap<>();
    private Map<AdConfig, BannerListener> listenerMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;


    /**
     * AerServ banner manager constructor.
     *
     * @param adNetworkInfo Network Id and other variables required to access the banner ads.
     */
    public AerServBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }


    /**
     * context must be an Activity, because it is cast for runOnUiThread here and again when the
     * banner is placed.
     */
    public void loadBanner(final AdConfig adConfig, final BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Log.i(TAG, " load banner called !");
        final String placementId = getPlacementId(adConfig);
        // Empty when the mapping's non_incent flag is not 1, which returns "" with no fallback, or
        // when the screen name itself is empty.
        if (TextUtils.isEmpty(placementId)) {
            callback.onFailure("Invalid Ad Unit");
            return;
        }
        AerServBanner aerServBanner = adMap.get(adConfig);
        if (aerServBanner != null) {
            // A banner already loaded for this config counts as success. This manager passes null
            // as the campaign on every success.
            callback.onSuccess(null);
            return;
        }
        // A load still pending for this config gives way to this one, and its banner is released.
        BannerListener pending = listenerMap.remove(adConfig);
        if (pending != null) {
            pending.notifyTimeout();
        }

        final Context ctx = context;
        final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks = callback;
        Activity activity = (Activity) context;
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. In that case setup errors reach the callback after loadBanner has returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AerServBanner aerServBanner = new AerServBanner(ctx);
                    AerServConfig config = new AerServConfig(ctx, placementId);
                    config.setRefreshInterval(0);
                    config.setDebug(TellalinAds.Debugging.isEnabled());
                    BannerListener bannerListener = new BannerListener(adConfig, bannerUnit, aerServBanner, ctx, callbacks);
                    config.setEventListener(bannerListener);
                    aerServBanner.configure(config).show();
                    // This entry is registered after show, so that notifyCachingTimeout and a
                    // later load of this config reach the pending load.
                    listenerMap.put(adConfig, bannerListener);
                } catch (Throwable exception) {
                    Log.e(TAG, exception.getMessage(), exception);
                    listenerMap.remove(adConfig);
                    callbacks.onFailure(" Ad Caching Failed");
                }
            }
        });
    }


    /**
     * Retrieves the PlacementID for Ad.
     *
     * @return PlacementID of Ad.
     */
    private String getPlacementId(AdConfig adConfig) {
        // Example: {"top":{"non_incent":1,"network_screen":"p9"}} with screenName top gives p9. A
        // non_incent other than 1, including a missing one read as 0, returns "" without the
        // screenName fallback, while a missing entry or bad JSON falls back to screenName.
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonBody = new JSONObject(adNetworkInfo.getCustomData().get(
                        "screens_mapping_data"));
                String mapData = jsonBody.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isBanner = mapObj.optInt("non_incent");
                    if (isBanner != 1) {
                        Log.e(TAG,
                                "Failed.Requesting rewarded banner.");
                        return placementId;
                    }


                    placementId = mapObj.optString("network_screen", "").trim();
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
     * Does nothing when no loaded banner is stored for this config, so a load still pending is
     * left running.
     */
    public void destroyBanner(AdConfig adConfig) {
        AerServBanner bannerUnit = adMap.get(adConfig);
        if (bannerUnit != null) {
            bannerUnit.kill();
            adMap.remove(adConfig);
            listenerMap.remove(adConfig);
        }
    }

    public void notifyCachingTimeout(AdConfig adConfig) {
        String reason = "Time Out In Fetching Ad";
        Log.e(TAG, reason);
        // Only a load still pending for this config has a listener here.
        BannerListener listener = listenerMap.remove(adConfig);
        if (listener != null) {
            listener.notifyTimeout();
        }
    }


    /**
     * Handles AerServ banner events and reports the load result through the callback.
     */
    private class BannerListener implements AerServEventListener {

        private final BannerUnit bannerUnit;
        private final AdConfig adConfig;
        private final AerServBanner aerServBanner;
        /**
         * Per-load flag set once this load has succeeded, failed or been cancelled. Events for
         * this load that arrive later are then ignored.
         */
        private boolean isTimedOut;
        private final Context context;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;


        BannerListener(AdConfig adConfig, BannerUnit bannerUnit, AerServBanner aerServBanner, Context context,
                       Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.adConfig = adConfig;
            this.bannerUnit = bannerUnit;
            this.aerServBanner = aerServBanner;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onAerServEvent(AerServEvent event, List<Object> list) {
            switch (event) {

                case AD_LOADED:
                    Log.i(TAG, " Ad Loaded !");
                    if (!isTimedOut) {
                        // If a banner is already stored for this config it stays in adMap, though
                        // the new banner is still placed in the container below.
                        if (!adMap.containsKey(adConfig)) {
                            adMap.put(adConfig, aerServBanner);
                        }
                        isTimedOut = true;
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                                // Only the first container is used, and any existing child is
                                // replaced. With no container the banner is destroyed and the
                                // load reported as failed.
                                if (containerList.size() > 0) {
                                    TellalinBannerView container = containerList.get(0);
                                    if (container.getChildAt(0) == null) {
                                        container.addView(aerServBanner);
                                    } else {
                                        container.removeView(container.getChildAt(0));
                                        container.addView(aerServBanner);
                                    }
                                    callback.onSuccess(null);
                                }
                                else {
                                    destroyBanner(adConfig);
                                    callback.onFailure("No banner container");
                                }
                            }
                        });

                    }
                    break;

                case AD_FAILED:
                    // The first event argument serves as the error detail in both the log line and
                    // the failure message.
                    Log.i(TAG, " onError !! " + list.get(0));
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onFailure("Ad Load Failed ! " + list.get(0));
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // the failed banner is this listener's own, never stored in adMap
                                aerServBanner.kill();
                                // The two-argument remove only drops the entry while it still maps
                                // to this listener, so a newer load registered for the same config
                                // is kept.
                                listenerMap.remove(adConfig, BannerListener.this);
                            }
                        });
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * The load is given up: its result is ignored and its banner released.
         */
        void notifyTimeout() {
            // Setting the flag turns any later AD_LOADED or AD_FAILED into a no-op, so the caller
            // of a cancelled load gets no callback.
            isTimedOut = true;
            aerServBanner.kill();
        }
    }
}
