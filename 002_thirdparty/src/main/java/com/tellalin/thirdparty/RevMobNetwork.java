/*
 * Connects the Tellalin ad manager to RevMob: it starts a RevMob session and hands each ad format
 * to its own manager object. initNetwork needs an Activity context and an app id in custom data.
 * In one step it starts RevMob and builds the interstitial, rewarded video, non-rewarded video and
 * banner managers on the shared RevMob instance, but the ready flag is set only when RevMob
 * reports that the session started. Caching, showing and availability checks are routed by format,
 * with video split on the rewarded flag; banners go through loadBannerAd and destroyBannerAd. The
 * managers exist only after initNetwork has reached the RevMob start.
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
import com.tellalin.thirdparty.RevMob.RevMobBannerManager;
import com.tellalin.thirdparty.RevMob.RevMobInterstitialManager;
import com.tellalin.thirdparty.RevMob.RevMobNonRewardedVideoManager;
import com.tellalin.thirdparty.RevMob.RevMobRewardedVideoManager;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;

/**
 * Adapter from the Tellalin AdNetwork contract to RevMob. It routes each format to its own manager.
 */
@Keep
public class RevMobNetwork implements AdNetwork {

    private static final String TAG = RevMobNetwork.class.getName();
    private static final String APP_ID = "appId";
    private Context context = null;
    /**
     * Set by the RevMob session callback, not at the end of initNetwork.
     */
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    private RevMobInterstitialManager interstitialManager;
    private RevMobRewardedVideoManager rewardedVideoManager;
    private RevMobBannerManager bannerManager;
    private RevMobNonRewardedVideoManager nonRewardedVideoManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Log.i(TAG, "init network called !");

        // Locks on the class; only a started session makes later calls return early here.
        synchronized (RevMobNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }
            // RevMob is started with an Activity, so any other context ends init before anything
            // is stored.
            if (!(context instanceof Activity)) {
                Log.i(TAG, "Activity context needed !");
                return;
            }
            this.context = context;
            // Returns before any RevMob call when its classes cannot be loaded.
            if (!sdkEnabled()) {
                Log.e(TAG, " Init Configurations Error !");
                return;
            }
            try {
                if (extrasAreValid(adNetworkInfo)) {
                    // The network info is stored only when it carries an app id; otherwise
                    // getAdNetworkInfo keeps returning null.
                    this.adNetworkInfo = adNetworkInfo;
                    final String appId = this.adNetworkInfo.getCustomData().get(APP_ID);

                    RevMobAdsListener revMobListener = new RevMobAdsListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onRevMobSessionStarted() {
                            super.onRevMobSessionStarted();
                            isInitialized = true;
                            Log.i(TAG, "Network initialized !");
                        }
                    };
                    // All four managers share this RevMob instance; both video managers and the
                    // banner manager also receive the context.
                    RevMob mRevMob = RevMob.startWithListener((Activity) context, revMobListener, appId);
                    interstitialManager = new RevMobInterstitialManager(adNetworkInfo, mRevMob);
                    nonRewardedVideoManager = new RevMobNonRewardedVideoManager(adNetworkInfo, context, mRevMob);
                    rewardedVideoManager = new RevMobRewardedVideoManager(adNetworkInfo, context, mRevMob);
                    bannerManager = new RevMobBannerManager(mRevMob, context);

                    //network is actually made ready after on session callback
                } else {
                    Log.e(TAG, "Init Configurations Error or SDK Error!");
                }
            } catch (Throwable e) {
                Log.e(TAG, "Init Configurations Error or SDK Error !");

            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(APP_ID);
    }

    @Override
    public void cacheAd(AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback) {
        // Rewarded and non-rewarded video go to different managers; the interstitial manager also
        // gets the context. Any other format, banner included, fails at once.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded)
                rewardedVideoManager.fetchAd(adConfig, callback);
            else
                nonRewardedVideoManager.fetchAd(adConfig, callback);
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.fetchAd(adConfig, callback, context);
        else
            callback.onFailure("Invalid Ad Format");

    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        // Same routing as cacheAd, so a show reaches the manager that cached the ad.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded)
                rewardedVideoManager.showAd(adConfig, callback);
            else
                nonRewardedVideoManager.showAd(adConfig, callback);
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.showAd(adConfig, callback,context);
        else
            callback.onFailure("Invalid Ad Format");
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        // Checks only the manager for this config's format. Any other format, an unavailable ad or
        // an exception ends in failure, and success passes a null campaign.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (adConfig.isRewarded) {
                    if (rewardedVideoManager.isVideoAvailable(adConfig)) {
                        callback.onSuccess(null);
                        return;
                    }
                } else {
                    if (nonRewardedVideoManager.isVideoAvailable(adConfig)) {
                        callback.onSuccess(null);
                        return;
                    }
                }
            }
            if (AdFormat.INTERSTITIAL == adConfig.adFormat && interstitialManager.isInterstitialAvailable(adConfig)) {
                callback.onSuccess(null);
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callback.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        bannerManager.loadBanner(adConfig, bannerUnit, callback);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner();
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Unlike caching, banner timeouts are forwarded too; other formats are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (adConfig.isRewarded)
                rewardedVideoManager.notifyCachingTimeout();
            else
                nonRewardedVideoManager.notifyCachingTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.notifyCachingTimeout();
        else if (AdFormat.BANNER == adConfig.adFormat)
            bannerManager.notifyCachingTimeout();

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Always 0, for rewarded and non-rewarded configs alike.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Branding and rewarded interstitials are refused; banners and both kinds of video are
        // accepted.
        if (AdFormat.BRANDING == adConfig.adFormat)
            return false;
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean cache) {
        return true;
    }

    private boolean sdkEnabled() {
        // Returns false when either RevMob class cannot be loaded, which stops init before RevMob
        // is touched.
        try {
            Class.forName("com.revmob.RevMob");
            Class.forName("com.revmob.RevMobAdsListener");
        } catch (Throwable ignore) {
            Log.e(TAG, "SDK not found");
            return false;
        }
        return true;
    }

}
