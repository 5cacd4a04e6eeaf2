/*
 * Connects the Flurry SDK to the AdNetwork interface, covering non-rewarded interstitials and
 * banners. initNetwork requires an "ApiKey" in customData and can read an optional "amount" as the
 * reward value. It then enables Flurry logging to match the debug flag, initialises FlurryAgent,
 * starts a session if none is active, and builds the interstitial and banner managers. Cache and
 * show calls accept only the interstitial format and fail any other with "Invalid Ad Format". Any
 * Context is accepted and activity lifecycles are not watched, so once initialised the instance
 * stays initialised.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Flurry.FlurryBannerManager;
import com.tellalin.thirdparty.Flurry.FlurryInterstitialManager;

@Keep
public class FlurryNetwork implements AdNetwork {

    private static final String TAG = FlurryNetwork.class.getName();
    /**
     * The only required customData key; its value goes to both FlurryAgent.init and
     * onStartSession.
     */
    private static final String API_KEY = "ApiKey";
    private Context context = null;
    private boolean isInitialized = false;
    private FlurryInterstitialManager flurryInterstitialManager;
    private FlurryBannerManager flurryBannerManager;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reward value handed to the interstitial manager and returned by getAdVC for rewarded
     * configs.
     */
    private double amount = 0.0;

    public FlurryNetwork() {
    }

    @Override
    public void initNetwork(Context context, AdNetworkInfo networkInfo) {
        Log.i(TAG, " init network called!!");
        // Locks on the class object, so init calls on any FlurryNetwork instances run one at a
        // time.
        synchronized (FlurryNetwork.class) {
            if (isInitialized) {
                Log.i(TAG, "Network already initialized !");
                return;
            }
            // Stored before the SDK and key checks, so context stays set even when init then
            // fails.
            this.context = context;
            if (!sdkEnabled()) {
                Log.e(TAG, " Init Configurations Error !");
                return;
            }
            if (extrasAreValid(networkInfo)) {
                this.adNetworkInfo = networkInfo;
                String apiKey = networkInfo.getCustomData().get(API_KEY);
                Log.i(TAG, " init network initialized !!");
                // Example: customData "amount" = "0.25" makes amount 0.25, which getAdVC later
                // returns for a rewarded config.
                if (networkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // A missing or unparsable value leaves amount at 0.0.
                        amount = Double.parseDouble(networkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse amount", e);
                    }
                }
                // Logging is set before init so it also covers Flurry's own start-up output.
                FlurryAgent.setLogEnabled(TellalinAds.Debugging.isEnabled());
                FlurryAgent.init(context, apiKey);
                // Skips starting a second session when the agent already has an active one.
                if (!FlurryAgent.isSessionActive()) {
                    FlurryAgent.onStartSession(context, apiKey);
                }
                // The managers are created only after the agent is initialised and the session
                // started.
                flurryInterstitialManager = new FlurryInterstitialManager(networkInfo, amount);
                flurryBannerManager = new FlurryBannerManager(networkInfo);
                isInitialized = true;
            } else
                Log.e(TAG, " Init Configurations Error or SDK Error!");
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {

        return (adNetworkInfo != null)
                && (adNetworkInfo.getCustomData() != null)
                && (adNetworkInfo.getCustomData().containsKey(API_KEY));
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

        // Only interstitials can be cached here; banners go through loadBannerAd instead.
        if (AdFormat.INTERSTITIAL == config.adFormat)
            flurryInterstitialManager.fetchAd(config, callbacks, context);
        else
            callbacks.onFailure("Invalid Ad Format");

    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.INTERSTITIAL == config.adFormat)
            flurryInterstitialManager.showAd(config, failureCallback, context);
        else
            failureCallback.onFailure("Invalid Ad Format");
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Non-interstitial formats, an ad that is not ready and any throwable all fall through to
        // the single onFailure at the end. This includes a call made before init, when the manager
        // is still null.
        try {
            if (AdFormat.INTERSTITIAL == config.adFormat) {
                if (flurryInterstitialManager.isInterstitialAvailable(config)) {
                    callbacks.onSuccess(null);
                    return;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // The format is not checked here; the banner manager receives the config unchanged.
        flurryBannerManager.loadBanner(adConfig, bannerUnit, callbacks, context);

    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        flurryBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // The banner timeout takes the config, while the interstitial timeout takes no arguments.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat)
            flurryInterstitialManager.notifyCachingTimeout();
        else if (AdFormat.BANNER == adConfig.adFormat)
            flurryBannerManager.notifyCachingTimeout(adConfig);
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Example: with amount 2.0, a rewarded config gives 2.0 and a non-rewarded one gives 0.
        return adConfig.isRewarded ? amount : 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        // Branding, rewarded interstitial and video are refused. A non-rewarded interstitial, a
        // banner and any other format are accepted.
        if (AdFormat.BRANDING == config.adFormat)
            return false;
        else if (AdFormat.INTERSTITIAL == config.adFormat) {
            if (config.isRewarded)
                return false;
            else
                return true;
        } else if (AdFormat.VIDEO == config.adFormat)
            return false;
        else return true;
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
            // Only FlurryAgent is probed; a Throwable of any kind counts as the SDK missing.
            Class.forName("com.flurry.android.FlurryAgent");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, " SDK not found");
            return false;
        }
    }
}
