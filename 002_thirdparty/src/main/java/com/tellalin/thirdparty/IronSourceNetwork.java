/*
 * Adapts the IronSource mediation SDK to the AdNetwork interface, serving rewarded video and
 * non-rewarded interstitial ads. initNetwork must run first with an Activity context. It reads the
 * app key and an optional reward amount from the network's custom data, starts the SDK, and
 * registers two SDK listeners plus activity lifecycle callbacks. cacheAd, showAd and
 * checkAdAvailability start no loads: they ask the SDK whether an ad is ready, and bind each
 * format to one screen name at a time through currentScreen and currentInterstitialScreen. The SDK
 * listeners report display, completion, reward and close to AdManager using the last stored config
 * for that format, and free the screen binding when an ad closes or fails to show.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * Registered as activity lifecycle callbacks in initNetwork, so the SDK receives resume and pause
 * for activities of the init Activity's class.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class IronSourceNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = IronSourceNetwork.class.getName();
    /**
     * Key in the custom data whose value is passed to IronSource.init; without it initNetwork
     * returns before the SDK is started.
     */
    private static final String APP_KEY = "appKey";

    private AdNetworkInfo adNetworkInfo;
    /**
     * Class name of the Activity passed to initNetwork; onActivityPaused forwards pauses only for
     * activities of this class.
     */
    private String activityClassName = null;
    private boolean isInitialized = false;
    /**
     * The Activity passed to initNetwork; onActivityResumed compares each resumed activity's class
     * name against this object's class name.
     */
    private Context context = null;
    /**
     * Last video config accepted by cacheAd or showAd. The rewarded listener reports every event
     * against it, so a later call replaces the config that pending events refer to.
     */
    private AdConfig adConfig;
    /**
     * Counterpart of adConfig for interstitials, read by the interstitial listener.
     */
    private AdConfig adConfigInterstitial;
    /**
     * Parsed from the "amount" custom data and stays 0.0 when that key is missing or cannot be
     * parsed; for example "5" gives 5.0. Returned by a successful video cacheAd and by getAdVC for
     * rewarded configs.
     */
    private double rewardAmount;
    /**
     * Screen the video slot is bound to; empty means unbound. While it is bound, requests naming
     * another screen (compared ignoring case) are refused. A successful cacheAd sets it; close,
     * show failure and errors clear it.
     */
    private String currentScreen = "";
    /**
     * Same binding as currentScreen, kept separately for interstitials.
     */
    private String currentInterstitialScreen = "";

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // Locks on the class object, so concurrent init calls on any instance run one at a time;
        // isInitialized itself is per instance.
        synchronized (IronSourceNetwork.class) {
            if (isInitialized) {
                Log.d(TAG, " init network already initialized!!");
                return;
            }
            // IronSource.init and the lifecycle registration both need an Activity, so any other
            // Context ends init with isInitialized still false.
            if (!(context instanceof Activity)) {
                Log.e(TAG, " Init Configurations Error. Needs Activity context");
                return;
            }
            this.context = context;
            this.adNetworkInfo = adNetworkInfo;
            // The class probe result is only logged; initialisation continues either way.
            if (!sdkEnabled()) {
                Log.e(TAG, " Init Configurations Error!");
            }
            // Registration happens before the app key check, so the lifecycle callbacks stay
            // registered even when init returns early below.
            activityClassName = ((Activity) context).getClass().getName();
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            String appId = "";
            if (this.adNetworkInfo == null || this.adNetworkInfo.getCustomData() == null
                    || !this.adNetworkInfo.getCustomData().containsKey(APP_KEY)) {
                Log.e(TAG, " Init Configurations Error!");
                return;
            }
            appId = this.adNetworkInfo.getCustomData().get(APP_KEY);
            // amount is optional; on a parse error rewardAmount keeps its previous value.
            if (this.adNetworkInfo.getCustomData().containsKey("amount")) {
                try {
                    rewardAmount = Double.parseDouble(this.adNetworkInfo.getCustomData().get("amount"));
                } catch (Throwable e) {
                    Log.e(TAG, "Could not parse amount", e);
                }
            }
            // A blank third-party user id falls back to the advertiser id that IronSource reads
            // from the device.
            String userId = AdManager.getInstance().getThirdPartyUserId();
            try {
                if (TextUtils.isEmpty(userId))
                    userId = IronSource.getAdvertiserId(context);
                IronSource.setUserId(userId);
                // Only the interstitial and rewarded video units are initialised, matching the
                // formats supportsAdConfig accepts.
                IronSource.init((Activity) context, appId, IronSource.AD_UNIT.INTERSTITIAL,
                        IronSource.AD_UNIT.REWARDED_VIDEO);
                IronSource.setRewardedVideoListener(mRewardedVideoListener);
                IronSource.setInterstitialListener(interstitialListener);

                // Set only after init and both listeners succeed; any throw leaves the network
                // uninitialised, so a later initNetwork call can try again.
                isInitialized = true;
            } catch (Throwable throwable) {
                Log.e(TAG, " SDK Init Error!");
                isInitialized = false;
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> onCache) {
        Log.i(TAG, "Cache Ad Called");
        try {
            // Any format other than VIDEO takes the interstitial branch.
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Log.i(TAG, "Non rewarded video is requested !");
                    onCache.onFailure("Invalid Ad Config.");
                    return;
                }
                // Example: with currentScreen "Home", a request for "home" passes, while one for
                // "Shop" fails without querying the SDK.
                if (currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                    onCache.onFailure("Ad Caching Failed !");
                    return;
                }
                // Success only means the SDK already holds a video; it reports rewardAmount and
                // binds the slot to this request's screen.
                if (IronSource.isRewardedVideoAvailable()) {
                    this.adConfig = adConfig;
                    currentScreen = adConfig.screenName;
                    onCache.onSuccess(rewardAmount);
                } else {
                    onCache.onFailure("Ad Caching Failed !");
                }
            } else {
                if (adConfig.isRewarded) {
                    Log.i(TAG, "Rewarded interstitial is requested !");
                    onCache.onFailure("Invalid Ad Config.");
                    return;
                }
                if (currentInterstitialScreen.length() != 0
                        && !currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                    onCache.onFailure("Ad Caching Failed !");
                    return;
                }
                // Interstitials report 0.0 on success because they carry no reward value.
                if (IronSource.isInterstitialReady()) {
                    adConfigInterstitial = adConfig;
                    currentInterstitialScreen = adConfig.screenName;
                    // interstitial ad is cached
                    onCache.onSuccess(0.0);
                } else {
                    onCache.onFailure("Ad Caching Failed !");
                }
            }
        } catch (Throwable e) {
            // An exception frees the binding for the request's format, so requests for other
            // screens are not blocked afterwards.
            if (AdFormat.VIDEO == adConfig.adFormat)
                this.currentScreen = "";
            else if (AdFormat.INTERSTITIAL == adConfig.adFormat)
                this.currentInterstitialScreen = "";
            Log.e(TAG, e.getLocalizedMessage());
            onCache.onFailure("Ad Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> onShow) {
        Log.i(TAG, "Play Ad Called");

        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (!adConfig.isRewarded) {
                Log.i(TAG, "Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !", onShow);
                return;
            }
            // Uses the same screen check as cacheAd but never sets the binding itself.
            if (currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                requestFailed("Ad Not Available !", onShow);
                return;
            }
            // Stored before showing, so the listener events caused by this show report this
            // config.
            this.adConfig = adConfig;
            try {
                if (IronSource.isRewardedVideoAvailable()) {

                    IronSource.showRewardedVideo();
                } else {
                    Log.i(TAG, "Rewarded Ad is currently not available!!");
                    // Freeing the binding on failure lets any screen cache or show next.
                    currentScreen = "";
                    requestFailed("Ad Not Available !", onShow);
                }
            } catch (Throwable e) {
                currentScreen = "";
                requestFailed("Ad Not Available !", onShow);
            }
        } else {
            if (adConfig.isRewarded) {
                Log.i(TAG, "Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !", onShow);
                return;
            }
            if (currentInterstitialScreen.length() != 0
                    && !currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {

                requestFailed("Ad Not Available !", onShow);
                return;
            }
            this.adConfigInterstitial = adConfig;
            try {
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial();
                } else {
                    Log.i(TAG, " Ad is currently not available!!");
                    currentInterstitialScreen = "";
                    requestFailed("Ad Not Available !", onShow);
                }
            } catch (Throwable e) {
                currentInterstitialScreen = "";
                requestFailed("Ad Not Available !", onShow);
            }
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    /**
     * Only forwards the message; the callers clear the screen binding themselves where needed.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> onShow) {
        onShow.onFailure(message);
    }

    @Override
    public void checkAdAvailability(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> success) {

        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                // An unbound slot is available to any screen; a bound slot only to its own screen,
                // ignoring case. The binding is not changed here.
                if (currentScreen.length() == 0) {
                    if (IronSource.isRewardedVideoAvailable()) {
                        // The SDK exposes no campaign object, so success carries null.
                        success.onSuccess(null);
                        return;
                    }
                } else {
                    if (currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                        if (IronSource.isRewardedVideoAvailable()) {
                            success.onSuccess(null);
                            return;
                        }
                    }
                }
            } else {
                if (currentInterstitialScreen.length() == 0) {
                    if (IronSource.isInterstitialReady()) {
                        success.onSuccess(null);
                        return;
                    }
                } else {
                    if (currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                        if (IronSource.isInterstitialReady()) {
                            success.onSuccess(null);
                            return;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        // Reached for every not-ready or wrong-screen case and after any exception.
        success.onFailure("Ad not available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                             Callbacks.WithSuccessAndFailure<AdCampaign, String> onComplete) {
        // Banners are not served by this network.
        onComplete.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    /**
     * Nothing is pending here, because cacheAd answers synchronously and starts no load.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Returns the configured amount, not the per-placement amount that the reward listener
        // passes to AdManager.
        if (adConfig.isRewarded)
            return rewardAmount;
        return 0.0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Rejects branding, banners, rewarded interstitials and non-rewarded video; every other
        // config is accepted.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        } else if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
            return false;
        } else if (AdFormat.BANNER == adConfig.adFormat) {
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

    /**
     * There is no campaign data to check, so every config passes.
     */
    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isVerifyCached) {
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The stored init context is matched by class name, not by instance, so a recreated
            // activity of the same class still forwards resume, with the resumed instance.
            if (activity.getClass().getName().equals(context.getClass().getName())) {
                Log.d(TAG, "Resumed ironsource");
                IronSource.onResume(activity);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage(), throwable);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Matched against the class name saved in initNetwork.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Paused ironsource");
                IronSource.onPause(activity);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage(), throwable);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * SDK events carry no config, so each one is reported with the adConfig field from the last
     * video cacheAd or showAd.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        /**
         * Invoked when the RewardedVideo ad view has opened.
         */
        @Override
        public void onRewardedVideoAdOpened() {
            Log.d(TAG, "onRewardedVideoAdOpened");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        /*Invoked when the RewardedVideo ad view is closed.*/
        @Override
        public void onRewardedVideoAdClosed() {
            Log.d(TAG, "onRewardedVideoAdClosed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Clearing after the close report frees the video slot for any screen.
            currentScreen = "";
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Log.d(TAG, "onRewardedVideoAdStarted");
        }
        /*
          Invoked when the video ad finishes playing.
         */

        @Override
        public void onRewardedVideoAdEnded() {
            Log.d(TAG, "onVideoEnd");
            // An ended video is reported as completed; onRewardedVideoAdClosed reports closed.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            if (adConfig.isRewarded) {
                String rewardName = placement.getRewardName();
                // This local shadows the rewardAmount field; the value sent to AdManager comes
                // from the SDK placement.
                int rewardAmount = placement.getRewardAmount();

                Log.d(TAG, "onRewardedVideoAdRewarded: rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);

                AdManager.getInstance().adGratified(adConfig, rewardAmount, adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Log.e(TAG, ironSourceError.getErrorMessage());
            // A failed show is reported to AdManager as a close, and the video slot is freed.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }

    };
    /**
     * Only show success, close and show failure reach AdManager; ready, load failure, open and
     * click are only logged.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad is ready to be shown.
         */
        @Override
        public void onInterstitialAdReady() {
            Log.d(TAG, "onInterstitialAdReady");
        }

        /**
         * Invoked when no Interstitial Ad could be loaded.
         *
         * @param ironSourceError - Object which represents the reason of load Interstitial failure.
         */
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            Log.d(TAG, "onInterstitialAdLoadFailed");
        }

        /**
         * Invoked when the Interstitial Ad Unit has opened.
         */
        @Override
        public void onInterstitialAdOpened() {
            Log.d(TAG, "onInterstitialAdOpened");
        }

        /**
         * Invoked when the Interstitial Ad Unit is closed.
         */
        @Override
        public void onInterstitialAdClosed() {
            Log.d(TAG, "onInterstitialAdClosed");
            // A closed interstitial counts as both completed and closed, reported in that order.
            AdManager.getInstance().adCompleted(adConfigInterstitial, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        /**
         * Invoked when the Interstitial is Shown.
         */
        @Override
        public void onInterstitialAdShowSucceeded() {
            Log.d(TAG, "onInterstitialShowSuccess");
            AdManager.getInstance().adDisplayed(adConfigInterstitial, adNetworkInfo);
        }

        /**
         * Invoked when the Interstitial Ad Unit could not be shown.
         *
         * @param ironSourceError - Object which represents the reason of showInterstitial failure.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Log.d(TAG, "onInterstitialShowFail");
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        /**
         * Invoked when the end user clicked on the Interstitial Ad Unit.
         */
        @Override
        public void onInterstitialAdClicked() {
            Log.d(TAG, "onInterstitialAdClicked");
        }
    };

    /**
     * Probes the four IronSource classes by name; any missing class or error while loading one
     * gives false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            Class.forName("com.ironsource.mediationsdk.model.Placement");
            Class.forName("com.ironsource.mediationsdk.sdk.InterstitialListener");
            Class.forName("com.ironsource.mediationsdk.sdk.RewardedVideoListener");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "ironsource SDK not found");
            return false;
        }
    }
}
