package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AppLovin.AppLovinInterstitialManager;
import com.tellalin.thirdparty.AppLovin.AppLovinVideoAdManager;

/**
 * Class to integrate AppLovin network into Tellalin SDK to play AppLovin ads
 */
@Keep
public class AppLovinNetwork implements AdNetwork {

    private static final String TAG = AppLovinNetwork.class.getName();

    private Context context = null;
    private AppLovinVideoAdManager videoAdManager;
    private AppLovinInterstitialManager interstitialManager;

    private boolean isInitialized = false;
    private double   amount       = 0d;
    private AdNetworkInfo adNetworkInfo = null;

    /**
     * Function to initialize AppLovin Ad network
     * @param context   Context reference for getting SDK objects
     * @param adNetworkInfo  AdNetworkInfo object containing details about the ad network
     */
    public void initNetwork(final Context context,
                            final AdNetworkInfo adNetworkInfo) {

        Log.i(TAG, "Init network called!!");
        // The lock is class-wide, so initialization calls on all instances run one at a time,
        // while the isInitialized flag belongs to this instance.
        synchronized (AppLovinNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized!!");
                return;
            }

            // Every early return here leaves isInitialized false, so a later call with an Activity
            // context can still initialize.
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error ! Needs Activity context");
                return;
            }

            // Checks for the AppLovin classes by name, so a missing SDK returns quietly here
            // instead of throwing when AppLovin types are first used.
            if (!sdkEnabled()) {
                return;
            }

            AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
            appLovinSdkSettings.setVerboseLogging(TellalinAds.Debugging.isEnabled());

            this.context = context;
            this.adNetworkInfo = adNetworkInfo;

            // Missing configuration is only logged; initialization continues with amount 0 and the
            // managers receive the same adNetworkInfo, possibly null.
            if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null) {
                if(adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // A non-String or unparsable value is caught and leaves amount unchanged.
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse amount", e);
                    }
                }
            } else {
                Log.e(TAG, "Configurations Error !");
            }

            // Catches Throwable so that linkage errors from the SDK, as well as manager
            // constructor failures, return without marking the network initialized.
            try {
                AppLovinSdk.initializeSdk(context);
                videoAdManager = new AppLovinVideoAdManager(adNetworkInfo, amount);
                interstitialManager = new AppLovinInterstitialManager(adNetworkInfo);
            } catch (Throwable e) {
                Log.e(TAG, "Init Configurations Error !", e);
                return;
            }

            // Initialisation was successful if there were no exceptions
            Log.d(TAG, "Network Initialized.");
            isInitialized = true;
        }
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Function to cache ad campaigns in AppLovin network
     * @param adConfig  AdConfig object indicating type of ad to be cached from current ad network
     * @param cachingCallback Callback associated with the call to initiate caching of ad
     */
    public void cacheAd(final AdConfig adConfig,
                        final Callbacks.WithSuccessAndFailure<Double, String> cachingCallback) {

        Log.i(TAG, "Cache Ad called!!");
        // Requires a successful initNetwork, since both managers stay null until then. Every
        // format other than VIDEO goes to the interstitial manager.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.fetchAd(adConfig, cachingCallback, context);
        } else {
            interstitialManager.fetchAd(adConfig, cachingCallback, context);
        }
    }

    /**
     * Function to fetch AppLovin sdk class and check if the required classes are present or not
     * to find out whether AppLovin Sdk is present or not
     */
    private boolean sdkEnabled() {
        try {
            // All three classes must load; any failure, including linkage errors, counts as the
            // SDK being absent.
            Class.forName("com.applovin.sdk.AppLovinSdk");
            Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");
            Class.forName("com.applovin.sdk.AppLovinAd");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
    }

    /**
     * Function to play AppLovin ad
     * @param adConfig  AdConfig object indicating type of ad to be cached from current ad network
     * @param playCallback Callback associated with the call to play the ad
     */
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> playCallback) {

        Log.i(TAG, "Play Ad called !");
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.showAd(adConfig, playCallback, context);
        } else {
            interstitialManager.showAd(adConfig, playCallback, context);
        }

    }

    public void adClosed(AdConfig adConfig) {
    }

    /**
     * Function to check whether any AppLovin ad is available for the given ad config or not.
     * @param adConfig  AdConfig object indicating type of ad to be cached from current ad network
     * @param checkAvailabilityCallback Callback associated with the call to check ad availability
     */
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> checkAvailabilityCallback) {
        // Any exception, including a manager that is still null, ends in the failure callback
        // below. Success passes no campaign object.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if(videoAdManager.checkAdAvailable(adConfig)) {
                    checkAvailabilityCallback.onSuccess(null);
                    return;
                }
            } else {
                if(interstitialManager.checkAdAvailable(adConfig, context)) {
                    checkAvailabilityCallback.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "Failed to find availability", th);
        }
        checkAvailabilityCallback.onFailure("No Ad Available.");
    }

    public void loadBannerAd(final AdConfig adConfig,
                             final BannerUnit bannerUnit,
                             final Callbacks.WithSuccessAndFailure<AdCampaign, String> loadAdCallback) {
        // Banners always fail here, which matches supportsAdConfig rejecting BANNER.
        loadAdCallback.onFailure("Invalid Network !");
    }

    public void destroyBannerAd(final AdConfig adConfig) {

    }

    /**
     * Notifies the video ad manager when caching of a video ad times out.
     * @param adConfig AdConfig object indicating format of the ad to be played and network that needs to be checked
     */
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only video caching has a timeout hook; other formats are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.notifyCachingTimeout();
        }
    }

    /**
     * get ad vc of the ad campaign.
     * @param adConfig  AdConfig object indicating type of ad
     * @return returns the configured amount for rewarded ads, 0 otherwise
     */
    public double getAdVC(final AdConfig adConfig) {
        // Only the amount parsed during initialization is returned, and it stays 0 if parsing
        // failed or was skipped.
        if (adConfig.isRewarded) {
            return amount;
        }
        return 0;
    }

    /**
     * Function to verify campaign of the ad
     */
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    /**
     * Function to check if the ad config is supported by the current ad network or not.
     * @param adConfig AdConfig object indicating format of the ad
     */
    public boolean supportsAdConfig(AdConfig adConfig) {

        // Of the formats checked here, only rewarded VIDEO and non-rewarded INTERSTITIAL pass. Any
        // format not listed also returns true.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }

        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }

        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
            return false;
        }

        if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }

        return true;
    }

    public boolean isInitialised() {
        return isInitialized;
    }

    public boolean isTellalinNetwork() {
        return false;
    }


}
