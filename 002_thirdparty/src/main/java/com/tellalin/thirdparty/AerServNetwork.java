/*
 * Connects the AerServ SDK to the AdNetwork interface for interstitials and banners only.
 * initNetwork runs once per instance under a lock on the class. It needs an Activity context, the
 * SDK class and custom data containing an app id. It then reads an optional reward amount, sets
 * test mode, and builds an interstitial manager and a banner manager. Cache, show and availability
 * calls handle only INTERSTITIAL and fail for any other format, while banners go through the
 * separate load and destroy methods.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.aerserv.sdk.AerServConfig;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AerServ.AerServBannerManager;
import com.tellalin.thirdparty.AerServ.AerServInterstitialManager;

@Keep
public class AerServNetwork implements AdNetwork {

    private static final String TAG = AerServNetwork.class.getName();
    /**
     * Stored before the SDK check and extras validation, so it stays set even when init returns
     * early.
     */
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;

    private AerServInterstitialManager aerServInterstitialManager;
    private AerServBannerManager aerServBannerManager;

    /**
     * Required key, and extrasAreValid rejects custom data without it.
     */
    private static final String APP_ID = "appId";

    /**
     * Reward value handed to the interstitial manager. getAdVC returns it for rewarded configs.
     */
    private double amount = 0;


    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        Log.i(TAG, " init network called!!");
        // The lock is on the class object, so init calls from any instance are serialized, and the
        // per-instance flag stops a repeated setup.
        synchronized (AerServNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }
            if(!(context instanceof Activity)) {
                Log.i(TAG, "Activity context needed !");
                return;
            }

            this.context = context;

            if (sdkEnabled() == false) {
                Log.e(TAG, " Init Configurations Error !");
                return;
            }
            if (extrasAreValid(info) == true) {
                this.adNetworkInfo = info;
            } else {
                Log.e(TAG, " Init Configurations Error or SDK Error!");
                return;
            }
            Log.i(TAG, " init network initialized !!");
            // A parse failure leaves the previous value, which is 0 on the first run.
            if (info.getCustomData().containsKey("amount")) {
                try {
                    this.amount = Double.parseDouble(info.getCustomData().get("amount"));
                } catch (Exception e) {
                    Log.e(TAG,"Could not parse amount",e);
                }
            }
            // Test mode follows the Tellalin debugging flag and is applied on every successful init.
            AerServConfig.setTestMode(TellalinAds.Debugging.isEnabled());
            // The interstitial manager gets the parsed amount, so parsing must come first. The
            // banner manager gets only the info.
            this.aerServInterstitialManager = new AerServInterstitialManager(info,this.amount);
            this.aerServBannerManager = new AerServBannerManager(info);
            isInitialized = true;

        }
    }

    /**
     * Probes one SDK class by name, and any Throwable counts as the SDK being absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.aerserv.sdk.AerServSdk");
            return true;
        } catch (final Throwable ignore) {
            Log.e(TAG, " SDK not found");
            return false;
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return this.adNetworkInfo;
    }

    private boolean extrasAreValid(final AdNetworkInfo info) {
        return (info != null && info.getCustomData() != null && info.getCustomData().containsKey(AerServNetwork.APP_ID));
    }


    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Only INTERSTITIAL is cached here, and every other format, banners included, fails
        // through the callback.
        if(AdFormat.INTERSTITIAL == config.adFormat) {
            this.aerServInterstitialManager.fetchAd(config,callbacks, this.context);
        } else {
            callbacks.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        if(AdFormat.INTERSTITIAL == config.adFormat) {
            // Unlike caching, showing also needs the stored context, which goes to the manager.
            this.aerServInterstitialManager.showAd(config,failureCallback,this.context);
        } else {
            failureCallback.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            // Success is reported with a null campaign only for an available interstitial. A
            // Throwable is logged and treated as unavailable.
            if (AdFormat.INTERSTITIAL == config.adFormat && this.aerServInterstitialManager.isInterstitialAvailable(config)) {
                callbacks.onSuccess(null);
                return;
            }
        } catch (final Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        this.aerServBannerManager.loadBanner(adConfig,bannerUnit,callbacks,this.context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        this.aerServBannerManager.destroyBanner(adConfig);
    }

    /**
     * Only INTERSTITIAL and BANNER timeouts are forwarded, and only the banner manager receives
     * the config.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if(AdFormat.INTERSTITIAL == adConfig.adFormat) {
            this.aerServInterstitialManager.notifyCachingTimeout();
        } else if(AdFormat.BANNER == adConfig.adFormat) {
            this.aerServBannerManager.notifyCachingTimeout(adConfig);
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
     * The rewarded flag is not checked, so rewarded and unrewarded INTERSTITIAL and BANNER all
     * return true. Only branding and VIDEO are rejected.
     */
    @Override
    public boolean supportsAdConfig(AdConfig config) {
        if(AdFormat.BRANDING == config.adFormat) {
            return false;
        }
        if(AdFormat.VIDEO == config.adFormat)
        {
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
