/*
 * Connects the Fyber SDK to the AdNetwork interface, covering rewarded video, non-rewarded
 * interstitials and banners. initNetwork needs an Activity, the SDK classes, an app id under
 * "AppKey" or "appKey", and a security token. It starts Fyber with the third-party user id from
 * AdManager and only then builds the three managers. The video and interstitial managers are
 * static, so FyberActivity, which holds no network instance, can read and clear their pending
 * intent through getIntent and setIntent. For cache and show, VIDEO goes to the video manager and
 * every other format goes to the interstitial manager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Fyber.FyberBannerManager;
import com.tellalin.thirdparty.Fyber.FyberInterstitialManager;
import com.tellalin.thirdparty.Fyber.FyberVideoAdManager;

import java.io.Serializable;

@Keep
public class FyberNetwork implements AdNetwork, Serializable {

    public static final String TAG = FyberNetwork.class.getName();
    /**
     * Preferred key for the app id; initNetwork falls back to "appKey" when this one is absent.
     */
    private static final String APP_ID = "AppKey";
    private static final String SECURITY_TOKEN = "security_token";
    /**
     * Shared with FyberActivity, which passes it to startActivityForResult and checks it in
     * onActivityResult.
     */
    static final int REWARDED_VIDEO_REQUEST_CODE = 8796;
    /**
     * Static so FyberActivity can reach it. A later successful init on any instance replaces it
     * for all instances.
     */
    private static FyberVideoAdManager fyberVideoAdManager;
    private static FyberInterstitialManager fyberInterstitialManager;
    private FyberBannerManager fyberBannerManager;
    private Context context = null;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reward value parsed from customData "amount"; getAdVC returns it for rewarded configs.
     */
    private double amount = 0;

    public FyberNetwork() {

    }

    /**
     * Any format other than VIDEO, banners included, reads the interstitial manager's intent.
     */
    static Intent getIntent(AdConfig adConfig) {
        if (AdFormat.VIDEO == adConfig.adFormat)
            return fyberVideoAdManager.getIntent();
        else
            return fyberInterstitialManager.getIntent();
    }

    /**
     * FyberActivity passes null here to clear the pending intent after each ad.
     */
    static void setIntent(Intent intent, AdConfig adConfig) {
        if (AdFormat.VIDEO == adConfig.adFormat)
            fyberVideoAdManager.setIntent(intent);
        else
            fyberInterstitialManager.setIntent(intent);
    }

    @Override
    public void initNetwork(Context context, AdNetworkInfo networkInfo) {
        // Locks on the class object, so init calls on any FyberNetwork instances run one at a
        // time.
        synchronized (FyberNetwork.class) {
            if (isInitialized) {
                Log.e(TAG, "Network already initialized!!");
                return;
            }

            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error ! Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                Log.e(TAG, "Init Error!");
                return;
            }

            // Stored before the customData check, so both stay set even when init then fails.
            this.context = context;
            this.adNetworkInfo = networkInfo;
            FyberLogger.enableLogging(TellalinAds.Debugging.isEnabled());

            // Requires the app id under either spelling and a security token; "amount" is
            // optional.
            if ((networkInfo != null) && (networkInfo.getCustomData() != null)
                    && (networkInfo.getCustomData().containsKey(APP_ID) || networkInfo.getCustomData().containsKey("appKey"))
                    && networkInfo.getCustomData().containsKey(SECURITY_TOKEN)) {
                String appId = networkInfo.getCustomData().get(APP_ID);

                // Example: customData holding only "appKey" gives null for "AppKey", so the value
                // under "appKey" is used.
                if (appId == null) {
                    appId = networkInfo.getCustomData().get("appKey");
                }
                String securityToken = networkInfo.getCustomData().get(SECURITY_TOKEN);
                String amt = networkInfo.getCustomData().get("amount");
                // A missing "amount" leaves the value unchanged; an unparsable one is logged and
                // also leaves it unchanged (0 on the first init).
                try {
                    if (amt != null)
                        amount = Double.parseDouble(amt);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to find currency ", e);
                }



                // If start throws, no managers are built and isInitialized stays false, so a later
                // initNetwork can try again.
                try {
                    Fyber
                            .with(appId, (Activity) context)
                            .withSecurityToken(securityToken)
                            .withUserId(AdManager.getInstance().getThirdPartyUserId())
                            .start();
                    fyberVideoAdManager = new FyberVideoAdManager(networkInfo, amount);
                    fyberInterstitialManager = new FyberInterstitialManager(networkInfo);
                    fyberBannerManager = new FyberBannerManager();
                    isInitialized = true;
                } catch (Throwable e) {
                    Log.e(TAG, "Init Configurations Error !", e);
                }

            } else {
                Log.e(TAG, "Init Configurations Error or SDK Error!");
            }
        }
    }

    private void customiseFyberSettings(Fyber.Settings fyberSettings) {
        fyberSettings
                .notifyUserOnReward(false)

                // Enable a toast notification when the user completes an offer
                .notifyUserOnCompletion(true);

    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "Cache Ad Called");
        // Formats other than VIDEO, banners included, are cached through the interstitial manager.
        if (AdFormat.VIDEO == config.adFormat)
            fyberVideoAdManager.fetchAd(config, callbacks, context);
        else
            fyberInterstitialManager.fetchAd(config, callbacks, context);
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Play Ad Called");
        if (AdFormat.VIDEO == config.adFormat)
            fyberVideoAdManager.showAd(config, failureCallback, context);
        else
            fyberInterstitialManager.showAd(config, failureCallback, context);
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Video and interstitial each answer and return. Banners, other formats and any throwable,
        // such as a call before init, end at the single failure below.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (fyberVideoAdManager.checkAdAvailable(adConfig))
                    callbacks.onSuccess(null);
                else
                    callbacks.onFailure("Ad Not Available");
                return;
            } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                if (fyberInterstitialManager.checkAdAvailable(adConfig))
                    callbacks.onSuccess(null);
                else
                    callbacks.onFailure("Ad Not Available");
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        fyberBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        fyberBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Each format with a manager gets its own timeout; any other format is ignored.
        if (AdFormat.VIDEO == adConfig.adFormat)
            fyberVideoAdManager.notifyCachingTimeout();
        else if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            fyberInterstitialManager.notifyCachingTimeout();
        else if (AdFormat.BANNER == adConfig.adFormat)
            fyberBannerManager.notifyCachingTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Example: "amount" = "10" gives 10.0 for rewarded video and 0 for a non-rewarded
        // interstitial.
        return adConfig.isRewarded ? amount : 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Branding, rewarded interstitials and non-rewarded videos are refused. Rewarded video,
        // non-rewarded interstitials, banners and any other format reach the final true.
        if (AdFormat.BRANDING == config.adFormat)
            return false;
        else if (AdFormat.INTERSTITIAL == config.adFormat) {
            if (config.isRewarded)
                return false;
        } else if (AdFormat.VIDEO == config.adFormat) {
            if (!config.isRewarded)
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    private boolean sdkEnabled() {
        try {
            // All three classes must load; any Throwable, linkage errors included, counts as the
            // SDK missing.
            Class.forName("com.fyber.ads.AdFormat");
            Class.forName("com.fyber.requesters.RequestError");
            Class.forName("com.fyber.requesters.RequestCallback");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "Fyber SDK not found");
            return false;
        }
    }

}
