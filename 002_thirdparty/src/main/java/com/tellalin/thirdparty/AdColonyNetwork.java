/*
 * Connects the AdColony SDK to the AdNetwork interface. initNetwork runs once per instance under a
 * lock on the class. It needs an Activity context and custom data holding an app id and
 * comma-separated zone ids, with an optional reward amount. It then configures AdColony and builds
 * an interstitial manager and a video manager. Cache, show, availability and timeout calls are
 * routed by ad format: VIDEO goes to the video manager, and other formats go to the interstitial
 * manager. Banners are never served, because loadBannerAd always fails and supportsAdConfig
 * rejects them.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AdColony.AdColonyInterstitialManager;
import com.tellalin.thirdparty.AdColony.AdColonyVideoAdManager;

import java.util.Map;

@Keep
public class AdColonyNetwork implements AdNetwork {

    private static final String TAG = AdColonyNetwork.class.getName();

    /**
     * Assigned only after the extras pass validation. cacheAd and showAd check whether it is an
     * Activity to decide if the network can be used.
     */
    private Context context = null;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Both this key and the zone-id key must be present in the custom data for init to go past
     * validation.
     */
    private static final String APP_ID_KEY = "appId";
    private static final String ALL_ZONE_IDS_KEY = "allZoneIds";
    /**
     * Becomes true only after configure and both manager constructors finish without throwing.
     */
    private boolean isInitialized = false;
    /**
     * Reward value taken from the optional "amount" extra. It stays 0 when the extra is absent or
     * cannot be parsed, and getAdVC returns it for rewarded configs.
     */
    private float amount = 0.0f;

    private AdColonyInterstitialManager adColonyInterstitialManager;
    private AdColonyVideoAdManager adColonyVideoAdManager;

    @Override
    public void initNetwork(final Context context, final AdNetworkInfo info) {
        Log.d(TAG, "Init network called!!");
        // The lock is on the class object, so init calls from any instance are serialized. The
        // per-instance flag then stops a second configure on the same instance.
        synchronized (AdColonyNetwork.class) {
            if (this.isInitialized) {
                Log.d(TAG, "Network Already Initialized!!");
                return;
            }
            // The context is cast to Activity before configure, so a non-Activity context is
            // rejected here instead of failing that cast.
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error!. Needs Activity context");
                return;
            }

            if (sdkEnabled() == false) {
                return;
            }
            
            // Context and info are stored only on this branch, so an invalid config leaves them
            // null and later cache or show calls fail at the Activity check.
            if (extrasAreValid(info) == true) {
                Log.d(TAG, "Network Extras Are Valid.");
                this.context = context;
                this.adNetworkInfo = info;
                String adColonyAppId = info.getCustomData().get(AdColonyNetwork.APP_ID_KEY);
                // Splits the zone-id value on commas with no trimming, so "z1,z2" becomes ["z1",
                // "z2"] and "z1, z2" becomes ["z1", " z2"].
                String[] adColonyAllZoneIds = extractAllZoneIds(info.getCustomData());
                Log.d(TAG, "Calling Configure !");
                Activity activity = (Activity) context;
                // Any Throwable from configure, parsing or the manager constructors returns here
                // with isInitialized still false, although context and adNetworkInfo are already
                // set.
                try {
                    AdColonyAppOptions app_options = new AdColonyAppOptions()
                            .setUserID(AdManager.getInstance().getThirdPartyUserId());

                    AdColony.configure(activity, app_options, adColonyAppId, adColonyAllZoneIds);
                    Log.d(TAG, "SDK Version: " + AdColony.getSDKVersion());
                    // Parsed before the video manager is built, because the manager receives the
                    // value. For example, "2.5" becomes 2.5f, while an unparsable value is logged
                    // and the amount keeps its prior value.
                    if (info.getCustomData().containsKey("amount")) {
                        try {
                            this.amount = Float.parseFloat(info.getCustomData().get("amount"));
                        } catch (Exception e) {
                            Log.e(TAG, "Could not parse amount", e);
                        }
                    }
                    this.adColonyInterstitialManager = new AdColonyInterstitialManager(info);
                    this.adColonyVideoAdManager = new AdColonyVideoAdManager(info,this.amount);
                } catch (Throwable e) {
                    Log.e(TAG, " Init Configurations Error !", e);
                    return;
                }
                Log.d(TAG, "Network Initialized.");
                isInitialized = true;
            } else {
                Log.e(TAG, "Network extras are not valid !");
            }
        }
    }


    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return this.adNetworkInfo;
    }
    // ------------------- Validation -------------------


    private boolean sdkEnabled() {
        try {
            Class.forName("com.adcolony.sdk.AdColony");
            Class.forName("com.adcolony.sdk.AdColonyInterstitial");
            return true;
        } catch (final Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }

    /**
     * Checks only that the keys exist, not what their values contain.
     */
    private boolean extrasAreValid(final AdNetworkInfo info) {
        return (info != null && info.getCustomData() != null && info.getCustomData().containsKey(AdColonyNetwork.APP_ID_KEY) &&
                info.getCustomData().containsKey(AdColonyNetwork.ALL_ZONE_IDS_KEY));
    }

    private String[] extractAllZoneIds(final Map<String, String> serverExtras) {
        String zoneIds = serverExtras.get(ALL_ZONE_IDS_KEY);
        return zoneIds.split(",");
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.d(TAG, "Cache ad called.");
        // Fails through the callback when init never stored an Activity context.
        if (!(this.context instanceof Activity)) {
            callbacks.onFailure("Activity Not Available. Ad Caching Failed");
            return;
        }
        // Every non-VIDEO format, not only INTERSTITIAL, is cached by the interstitial manager.
        if (AdFormat.VIDEO == config.adFormat) {
            adColonyVideoAdManager.fetchAd(config, callbacks);
        } else {
            adColonyInterstitialManager.fetchAd(config, callbacks);
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.d(TAG, "Play Ad called.");
        if (!(this.context instanceof Activity)) {
            Log.e(TAG, "Activity Not Available ! Play ad Failed");
            failureCallback.onFailure("Activity Not Available ! Play ad Failed");
            return;
        }
        if (AdFormat.VIDEO == config.adFormat) {
            adColonyVideoAdManager.showAd(config, failureCallback);
        } else {
            adColonyInterstitialManager.showAd(config, failureCallback);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Reports success with a null campaign. Only the manager for the config's format is asked, and
     * a Throwable from it is logged and reported as unavailable.
     */
    @Override
    public void checkAdAvailability(AdConfig config,
                                    Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Log.d(TAG, "CheckAdAvailability called.");
        try {
            if ((AdFormat.VIDEO == config.adFormat && this.adColonyVideoAdManager.checkAdAvailable(config))
                    || (AdFormat.VIDEO != config.adFormat && this.adColonyInterstitialManager.checkAdAvailable(config))) {
                callbacks.onSuccess(null);
                return;
            }
        } catch (final Throwable e) {
            Log.e(TAG, "Failed to find availability.", e);
        }
        callbacks.onFailure("Ad Not Available.");
    }

    /**
     * Banners are not supported by this network, so the callback always fails.
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Only VIDEO and INTERSTITIAL timeouts are forwarded, and any other format is ignored.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if(AdFormat.VIDEO == adConfig.adFormat)
        {
            adColonyVideoAdManager.notifyTimeOut(adConfig);
        }
        else if(AdFormat.INTERSTITIAL == adConfig.adFormat)
        {
            adColonyInterstitialManager.notifyTimeOut(adConfig);
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return this.amount;
        } else {
            return 0;
        }
    }

    /**
     * Accepts only rewarded VIDEO, unrewarded INTERSTITIAL and formats not named here. For
     * example, a rewarded INTERSTITIAL returns false, while a rewarded VIDEO returns true.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if(AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if(AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded)
        {
            return false;
        }
        if(AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded)
        {
            return false;
        }
        if(AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isInitialised() {
        return this.isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }
}
