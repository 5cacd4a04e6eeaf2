/*
 * Loads banner ads through the Fyber SDK on the UI thread of the given Activity and places a
 * loaded banner view into the first container of a banner unit, reporting the outcome to a caller
 * callback. loadBanner starts a load and hands a FyberListener the new view. The listener's
 * callbacks then fill adMap, which keeps one loaded BannerAd per AdConfig until destroyBanner or a
 * leave-app event removes it. The callback and the isTimedOut flag are shared by every load, so
 * only the latest caller is told, and the first outcome or notifyCachingTimeout ends reporting for
 * the rest.
 */
package com.tellalin.thirdparty.Fyber;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.fyber.ads.banners.BannerAd;
import com.fyber.ads.banners.BannerAdListener;
import com.fyber.ads.banners.BannerAdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class FyberBannerManager {
    public static final String TAG = FyberBannerManager.class.getName();
    /**
     * Loaded banners keyed by config; an entry makes a later load for an equal config succeed at
     * once without a new request.
     */
    private Map<AdConfig, BannerAd> adMap = new HashMap<AdConfig, BannerAd>();
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * Set once an outcome has been reported or a timeout declared; listener callbacks do nothing
     * while it is true, so each load reports at most once.
     */
    private boolean isTimedOut;


    /**
     * The context must be an Activity, since it is cast for runOnUiThread and for building the
     * view; any other context throws ClassCastException to the caller, outside the try block.
     */
    public void loadBanner(final AdConfig config, final BannerUnit unit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks, final Context context) {
        Log.i(TAG, "Cache Ad Called");
        // Replaces the callback of any earlier load, so a listener from that load reports to this
        // caller.
        callback = callbacks;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final FyberListener listener = new FyberListener(unit, config);
                    BannerAd adUnit = adMap.get(config);
                    if (adUnit != null) {
                        // A banner already held for this config counts as loaded; success carries
                        // no campaign.
                        callbacks.onSuccess(null);
                    } else {
                        BannerAdView bannerAd = new BannerAdView((Activity) context);
                        bannerAd.withListener(listener);
                        listener.setFyberBanner(bannerAd);
                        bannerAd.load();
                        // The flag is cleared only after load() has been called, reopening
                        // reporting for this load.
                        isTimedOut = false;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    // Marks the load finished so a late listener callback cannot report a second
                    // outcome.
                    isTimedOut = true;
                    callbacks.onFailure(" Ad Caching Failed");
                }
            }
        });
    }

    /**
     * Does nothing when no banner is held for the config.
     */
    public void destroyBanner(AdConfig adConfig) {
        final BannerAd unit = adMap.get(adConfig);
        if (unit != null) {
            unit.destroy();
            adMap.remove(adConfig);
        }
    }


    /**
     * Only sets the flag; a banner that loads afterwards is neither stored in adMap nor shown.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        Log.e(TAG, reason);
    }

    /**
     * Receives the SDK events of one load and carries the unit and config it belongs to.
     */
    private class FyberListener implements BannerAdListener {

        private BannerUnit bannerUnit;
        /**
         * The view created in loadBanner, set before load() so that onAdLoaded can add it to the
         * container.
         */
        private BannerAdView fyberBanner;
        private final AdConfig adConfig;

        FyberListener(BannerUnit unit, AdConfig config) {
            bannerUnit = unit;
            this.adConfig = config;
        }

        @Override
        public void onAdError(BannerAd bannerAd, String error) {
            Log.e(TAG, "Something went wrong with the request: " + error);
            if (!isTimedOut) {
                Log.e(TAG, "banner load failed " + error);
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + error);
                if (bannerAd != null) {
                    // The failed ad is destroyed; nothing was stored in adMap for it.
                    bannerAd.destroy();
                }
            }
        }

        @Override
        public void onAdLoaded(BannerAd bannerAd) {
            if (!isTimedOut) {
                isTimedOut = true;
                // Stored before the container check so that destroyBanner below can find and
                // remove it.
                adMap.put(adConfig, bannerAd);
                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                if (containerList.size() > 0) {
                    // Only the first container is filled; its existing first child, if any, is
                    // swapped out for the new banner view.
                    TellalinBannerView container = containerList.get(0);
                    if (container.getChildAt(0) == null) {
                        container.addView(fyberBanner);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(fyberBanner);
                    }
                    callback.onSuccess(null);
                } else {
                    // With no container the banner is destroyed and dropped from adMap, and the
                    // load reported as failed.
                    destroyBanner(adConfig);
                    callback.onFailure("No banner container");
                }
            }
        }

        @Override
        public void onAdClicked(BannerAd bannerAd) {

        }


        @Override
        public void onAdLeftApplication(BannerAd bannerAd) {
            Log.e(TAG, "banner leave app ");
            if (bannerAd != null) {
                bannerAd.destroy();
                // Removes the entry only if it still maps to this ad, so a newer banner for the
                // same config stays.
                adMap.remove(adConfig, bannerAd);
            }
        }

        void setFyberBanner(BannerAdView fyberBanner) {
            this.fyberBanner = fyberBanner;
        }
    }


}
