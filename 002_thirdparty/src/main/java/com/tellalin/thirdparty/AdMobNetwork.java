/*
 * Connects the Google Mobile Ads SDK to the AdNetwork interface. initNetwork runs once per
 * instance under a lock on the class and needs an Activity context, the SDK classes and non-null
 * custom data. From that data it reads an optional test device id and reward amount, then builds a
 * video manager, an interstitial manager and a banner manager. The stored context is passed into
 * fetch and banner-load calls. VIDEO requests go to the video manager, banners to the banner
 * manager, and other formats to the interstitial manager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AdMob.AdMobBannerManager;
import com.tellalin.thirdparty.AdMob.AdMobInterstitialManager;
import com.tellalin.thirdparty.AdMob.AdMobVideoAdManager;

@Keep
public class AdMobNetwork implements AdNetwork {
    private static final String TAG = AdMobNetwork.class.getName();

    /**
     * Stored before the extras are validated, so it stays set even when init returns early because
     * of invalid extras.
     */
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;
    /**
     * Key of an optional extra. When it is absent, Map.get yields null and that null is handed to
     * all three managers.
     */
    private static final String TEST_DEVICE_ID = "TestDeviceId";
    /**
     * Reward value from the optional "amount" extra. It is returned by getAdVC only for rewarded
     * configs.
     */
    private double amount = 0;

    private AdMobVideoAdManager adMobVideoAdManager;
    private AdMobInterstitialManager adMobInterstitialManager;
    private AdMobBannerManager adMobBannerManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo networkInfo) {
        Log.i(TAG, "Init network called !");
        // The lock is on the class object, so init calls from any instance are serialized, and the
        // per-instance flag stops a repeated setup.
        synchronized (AdMobNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }
            if(!(context instanceof Activity)) {
                Log.i(TAG, "Activity context needed !");
                return;
            }

            if (sdkEnabled() == false) {
                Log.e(TAG, "Init Configurations Error !");
                return;
            }

            // Set before validation, unlike adNetworkInfo, which is set only when the extras pass.
            this.context = context;

            if (extrasAreValid(networkInfo) == true) {
                this.adNetworkInfo = networkInfo;
            } else {
                Log.e(TAG, "Init Configurations Error or SDK Error!");
                return;
            }
            String testDeviceId = networkInfo.getCustomData().get(AdMobNetwork.TEST_DEVICE_ID);
            Log.i(TAG, "AdMob init network initialized !!");
            // A parse failure leaves the amount at 0. This must run before the video manager is
            // built, because the manager receives the value.
            if (networkInfo.getCustomData().containsKey("amount")) {
                try {
                    this.amount = Double.parseDouble(networkInfo.getCustomData().get("amount"));
                } catch (Exception e) {
                    Log.e(TAG,"Could not parse amount",e);
                }
            }
            // All three managers share the same info and test device id, and only the video
            // manager gets the reward amount.
            this.adMobVideoAdManager = new AdMobVideoAdManager(networkInfo,testDeviceId,this.amount);
            this.adMobInterstitialManager = new AdMobInterstitialManager(networkInfo,testDeviceId);
            this.adMobBannerManager = new AdMobBannerManager(networkInfo,testDeviceId);
            // Set only after every manager exists, so a true flag means all routing targets are
            // built.
            isInitialized = true;

        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return this.adNetworkInfo;
    }
    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        if(AdFormat.VIDEO == config.adFormat) {
            adMobVideoAdManager.fetchAd(config, callbacks, this.context);
        } else {
            adMobInterstitialManager.fetchAd(config, callbacks, this.context);
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        if(AdFormat.VIDEO == config.adFormat) {
            adMobVideoAdManager.showAd(config, failureCallback);
        } else {
            adMobInterstitialManager.showAd(config, failureCallback);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            // Only the manager for the config's format is queried. A Throwable from it is logged
            // and treated as not available.
            if ((AdFormat.VIDEO == config.adFormat && this.adMobVideoAdManager.isVideoAvailable(config))
                    || (AdFormat.VIDEO != config.adFormat && this.adMobInterstitialManager.isInterstitialAvailable(config))) {
                callbacks.onSuccess(null);
                return;
            }
        } catch (final Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        // Failure is reported with a null message.
        callbacks.onFailure(null);
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        adMobBannerManager.loadBanner(adConfig,bannerUnit,callbacks,this.context);
    }

    /**
     * Probes three SDK classes by name, and any Throwable counts as the SDK being absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.InterstitialAd");
            return true;
        } catch (final Throwable ignore) {
            Log.e(TAG, "AdMob SDK not found");
            return false;
        }
    }

    /**
     * Requires only that custom data exists, not any particular key.
     */
    private boolean extrasAreValid(final AdNetworkInfo info) {
        return (info != null && info.getCustomData() != null);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBanner(adConfig);
    }

    /**
     * Banner timeouts receive the config, while video and interstitial timeouts do not. Other
     * formats are ignored.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if(AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.notifyCachingTimeout();
        } else if(AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.notifyCachingTimeout();
        } else if(AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.notifyCachingTimeout(adConfig);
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
     * BANNER falls through to true here. Branding, rewarded INTERSTITIAL and unrewarded VIDEO are
     * rejected, so a rewarded VIDEO returns true.
     */
    @Override
    public boolean supportsAdConfig(AdConfig config) {
        if(AdFormat.BRANDING == config.adFormat) {
            return false;
        }
        if(AdFormat.INTERSTITIAL == config.adFormat && config.isRewarded)
        {
            return false;
        }
        if(AdFormat.VIDEO == config.adFormat && !config.isRewarded)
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
