/*
 * Loads Facebook banner ads into the SDK's banner slots and keeps each loaded view keyed by its
 * AdConfig. loadBanner resolves a placement id from the network's screen-mapping JSON and picks
 * the nearest standard banner height. It then starts an AdView load whose inner listener puts the
 * view into the slot's first container and reports through callbacks stored on the manager. The
 * first config loaded is cloned and pinned, and later calls with a different config fail at once.
 * notifyCachingTimeout sets a shared flag that makes the listener ignore results, and destroy and
 * destroyBanner release stored views by activity class or by config.
 */
package com.tellalin.thirdparty.Facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookBannerManager {
    private AdNetworkInfo adNetworkInfo;
    private String testDeviceId = "";
    /**
     * Entries are added only in onAdLoaded, so a config whose load is still in flight has no
     * entry, and a second loadBanner for it starts another load.
     */
    private Map<AdConfig, FacebookBannerUnit> adMap = new HashMap<>();
    private static final String TAG = FacebookBannerManager.class.getName();
    /**
     * Set only by a call that gets as far as creating the AdView; every listener reports here, so
     * an overlapping load redirects the results of the earlier one.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks;
    /**
     * Cleared once a load has been started, and set by notifyCachingTimeout or by a thrown error;
     * while it is set, listener events are dropped without any callback.
     */
    private boolean isTimedOut;
    /**
     * Clone of the first config passed in; this class never clears it, so it binds the manager to
     * that config.
     */
    private AdConfig facebookAdConfig;

    public FacebookBannerManager(AdNetworkInfo info, String testDeviceId) {
        adNetworkInfo = info;
        this.testDeviceId = testDeviceId;
    }

    /**
     * A banner already stored for an equal config is reported as success at once, with no reload;
     * otherwise the result arrives later through the listener.
     */
    public void loadBanner(final AdConfig config, final Context context, final BannerUnit bannerUnit,
                           Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

        FacebookAdListener facebookAdListener = new FacebookAdListener(context);

        try {
            if (facebookAdConfig != null && !config.equals(facebookAdConfig)) {
                callbacks.onFailure("Wrong AdConfig");
                return;
            }

            if (facebookAdConfig == null) {
                facebookAdConfig = config.clone();
            }

            String placementID = getPlacementId(config);

            if (TextUtils.isEmpty(placementID)) {
                callbacks.onFailure("Invalid Ad Unit");
                return;
            }

            FacebookBannerUnit adUnit = adMap.get(config);

            if (adUnit != null) {
                callbacks.onSuccess(null);
                return;
            }

            // Stored only after the early returns, so a call that fails fast does not redirect a
            // pending load's result.
            this.callbacks = callbacks;
            final AdView adview = new AdView(context, placementID, getAdSize(config));
            facebookAdListener.setAdConfig(config);
            facebookAdListener.setBannerAd(adview);
            facebookAdListener.setBannerUnit(bannerUnit);

            // The id string is comma-separated: "a,b" registers two test devices before the load
            // starts.
            if (testDeviceId != null && testDeviceId.length() > 0) {
                List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                for (String deviceId : testDeviceIdList) {
                    Log.d(TAG, "Test Device Id for Facebook Ad: " + deviceId);
                }
                AdSettings.addTestDevices(testDeviceIdList);
            }
            adview.setAdListener(facebookAdListener);
            adview.loadAd();

            isTimedOut = false;
        } catch (Throwable e) {
            isTimedOut = true;
            Log.e(TAG, e.getMessage(), e);
            callbacks.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * Looks up config.screenName in the "screens_mapping_data" JSON; that entry is itself a JSON
     * string, and its trimmed "network_screen" is used only when "non_incent" is 1. With another
     * flag it returns "", which callers reject. A missing entry, unparseable JSON or a blank
     * network_screen falls back to screenName.
     */
    private String getPlacementId(AdConfig config) {
        String placementId = "";

        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isBanner = mapObj.optInt("non_incent");

                    if (isBanner != 1) {
                        Log.e(TAG, "Failed.Requesting rewarded banner from facebook.");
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
     * Uses >= so ties go to the taller size. For height 70, both 50 and 90 are 20 away, so 90
     * wins, and 250 (180 away) does not. For height 170, 90 and 250 are both 80 away, so 250 wins.
     */
    private AdSize getAdSize(AdConfig config) {
        int height = config.sHeight;

        // the size whose height is nearest the slot's
        int heightDiff = Math.abs(50 - height);
        AdSize closestAdSize = AdSize.BANNER_HEIGHT_50;

        if (heightDiff >= Math.abs(90 - height)) {
            heightDiff = Math.abs(90 - height);
            closestAdSize = AdSize.BANNER_HEIGHT_90;
        }

        if (heightDiff >= Math.abs(250 - height)) {
            heightDiff = Math.abs(250 - height);
            closestAdSize = AdSize.RECTANGLE_HEIGHT_250;
        }

        return closestAdSize;
    }
    /**
     * Matches by class name, so every stored banner created under any instance of that activity
     * class is released. The iterator's remove keeps the loop valid while entries are deleted.
     */
    public void destroy(Activity activity) {

        for (Iterator<AdConfig> i = adMap.keySet().iterator(); i.hasNext();) {
            AdConfig key = i.next();
            FacebookBannerUnit unit = adMap.get(key);

            if (unit.activityName.equals(activity.getClass().getName())) {
                unit.adView.destroy();
                i.remove();
            }
        }
    }

    /**
     * Matching uses equals, so the pinned clone passed from onError finds entries stored under the
     * caller's original config.
     */
    public void destroyBanner(AdConfig adConfig) {
        for (Iterator<AdConfig> i = adMap.keySet().iterator(); i.hasNext();) {
            AdConfig key = i.next();

            if (key.equals(adConfig)) {
                FacebookBannerUnit unit = adMap.get(key);
                unit.adView.destroy();
                i.remove();
            }
        }
    }

    /**
     * Only sets the flag; the pending AdView is not touched, and its events are ignored until the
     * next load clears the flag.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = "Time Out In Fetching Banner";
        Log.e(TAG, reason);
    }

    /**
     * One instance is made per loadBanner call; it holds that call's config, view and banner unit,
     * but it reads the manager's shared callbacks and flag.
     */
    private class FacebookAdListener implements AdListener {
        private final Context context;
        private AdView adView = null;
        private AdConfig adConfig;
        private BannerUnit unit;

        FacebookAdListener(Context context) {
            this.context = context;
        }


        void setBannerAd(AdView adView) {
            this.adView = adView;
        }

        void setBannerUnit(BannerUnit bannerUnit) {
            this.unit = bannerUnit;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // The failed view was never stored; this removes any earlier banner kept under the
            // pinned config.
            if (!isTimedOut) {
                callbacks.onFailure("Ad Load Failed " + adError.toString());
                destroyBanner(facebookAdConfig);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {

            if (!isTimedOut) {
                // context must be an Activity here or the cast throws. destroy(Activity) compares
                // against this stored class name. The latest view is kept; one it replaces is
                // released.
                FacebookBannerUnit replaced = adMap.put(adConfig, new FacebookBannerUnit(((Activity) context).getClass().getName(), adView));
                if (replaced != null && replaced.adView != adView) {
                    replaced.adView.destroy();
                }
                // Only the first container is used, and only its child at index 0 is swapped for
                // the new view.
                List<TellalinBannerView> containerList = unit.getContainerList();
                if (containerList.size() > 0) {
                    TellalinBannerView container = containerList.get(0);

                    if (container.getChildAt(0) == null) {
                        container.addView(adView);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(adView);
                    }
                    callbacks.onSuccess(null);
                } else {
                    // With no container, the banner is dropped again and the load reported as
                    // failed.
                    destroyBanner(adConfig);
                    callbacks.onFailure("No banner container");
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {

        }

        /**
         * Must be set before the load completes, because onAdLoaded keys the map on it.
         */
        void setAdConfig(AdConfig config) {
            adConfig = config;
        }
    }

    /**
     * Pairs a stored view with the class name of the activity that created it, which
     * destroy(Activity) matches on.
     */
    private class FacebookBannerUnit {
        private AdView adView;
        private String activityName;

        FacebookBannerUnit(String name, AdView adView) {
            this.adView = adView;
            this.activityName = name;
        }
    }
}
