/*
 * Adapts the Chartboost SDK to the AdNetwork contract, serving rewarded videos and non-rewarded
 * interstitials and refusing banners and branding. initNetwork checks the context and custom data,
 * registers this object for activity lifecycle events and starts the SDK with the ad manager's
 * assigned activity. cacheAd, showAd and checkAdAvailability record each AdConfig under its
 * screenName, which is the Chartboost location, in one of two maps, and cacheAd also parks its
 * callback in callbackMap. The delegate later maps each location back to its AdConfig and either
 * answers the parked callback or reports display, completion and close to AdManager. It also keeps
 * the static played flag that back-press handling reads.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class ChartboostNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = ChartboostNetwork.class.getName();
    /**
     * Class name of the Activity passed to initNetwork; onActivityDestroyed tears the SDK down
     * only for activities of this class.
     */
    private String activityClassName = null;
    private final static String APP_ID_KEY = "appId";
    private final static String VC_KEY = "vc";
    private final static String APP_SIGNATURE = "appSignature";
    private String appId = "";
    private String appSignature = "";
    private boolean isInitialized = false;
    /**
     * Static, so it is shared by every instance: set when an ad is displayed, cleared when one
     * closes or is dismissed, and read by handleChartBoostBack.
     */
    private static boolean isChartboostPlayed = false;
    /**
     * Pending cache requests keyed by the AdConfig itself; an entry lives from a cache miss in
     * cacheAd until the delegate answers it, a timeout drops it, or the launch activity is
     * destroyed.
     */
    private Map<AdConfig, Callbacks.WithSuccessAndFailure<Double, String>> callbackMap = new HashMap<>();
    private Map<String, AdConfig> rewardedAdConfigMap = new HashMap<>(); // Only for reward video Ads.
    private Map<String, AdConfig> nonRewardedAdConfigMap = new HashMap<>(); // Only for interstitials.
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reward granted for rewarded video, parsed from the vc custom-data entry; it stays 0 when the
     * key is absent and interstitials always report 0.
     */
    private double rewardValue = 0;

    @Override
    public void initNetwork(final Context context, AdNetworkInfo adNetworkInfo) {

        // Assigned before the already-initialized guard, so a repeated call replaces the stored
        // network info even when it returns early.
        this.adNetworkInfo = adNetworkInfo;

        // Locking on the class serialises init across instances; each early return below leaves
        // isInitialized false so a later call can try again.
        synchronized (ChartboostNetwork.class) {
            if (this.isInitialized) {
                Log.d(TAG, "Network already initialized !");
                return;
            }

            // A non-Activity context is rejected because both the Application used for lifecycle
            // registration and the launch class name come from the Activity.
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Init Configurations Error!. Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                Log.e(TAG, " Init Configurations Error!");
                return;
            }

            if (TellalinAds.Debugging.isEnabled()) {
                Chartboost.setLoggingLevel(CBLogging.Level.ALL);
            } else {
                Chartboost.setLoggingLevel(CBLogging.Level.NONE);
            }

            this.activityClassName = ((Activity) context).getClass().getName();
            Application application = ((Activity) context).getApplication();
            // once, however often init is tried
            application.unregisterActivityLifecycleCallbacks(this);
            application.registerActivityLifecycleCallbacks(this);

            // Lifecycle registration above happens before this check, so the callbacks stay
            // registered even when init returns here.
            if (!extrasAreValid(this.adNetworkInfo)) {
                Log.e(TAG, " Init Configurations Error!");
                return;
            } else {
                appId = this.adNetworkInfo.getCustomData().get(APP_ID_KEY);
                appSignature = this.adNetworkInfo.getCustomData().get(APP_SIGNATURE);
                if (this.adNetworkInfo.getCustomData().containsKey(VC_KEY)) {
                    try {
                        // For example a vc of "2.5" gives 2.5; a value that fails to parse is
                        // logged and rewardValue keeps its previous value.
                        rewardValue = Double.parseDouble(this.adNetworkInfo.getCustomData().get(VC_KEY));
                    } catch (Exception e) {
                        Log.e(TAG, "Parsing Failed", e);
                    }
                }
            }

            try {
                // The SDK starts with the activity the ad manager has assigned, not necessarily
                // the context passed in; a throw leaves isInitialized false.
                chartboostInit(AdManager.getInstance().getAssignedActivity());
            } catch (Throwable e) {
                Log.e(TAG, "SDK Failed", e);
                Log.e(TAG, " Init Configurations Error!");
                return;
            }
            this.isInitialized = true;
        }
    }

    /**
     * Requires non-null info and custom data holding both appId and appSignature; vc is optional.
     */
    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return (adNetworkInfo != null) && (adNetworkInfo.getCustomData() != null)
                && (adNetworkInfo.getCustomData().containsKey(APP_ID_KEY))
                && adNetworkInfo.getCustomData().containsKey(APP_SIGNATURE);
    }


    /**
     * Starts the SDK with the stored credentials and installs the shared delegate; autocaching is
     * turned off so ads load only when cacheAd asks. Also called from onActivityCreated for each
     * new activity other than the SDK's impression activity.
     */
    private void chartboostInit(Activity activity) {
        Chartboost.startWithAppId(activity, appId, appSignature);
        Chartboost.setDelegate(delegate);
        Chartboost.setAutoCacheAds(false);
        Chartboost.onCreate(activity);
    }


    /**
     * Rewarded video and non-rewarded interstitials are the only accepted combinations; others
     * fail at once. The config is recorded under its location before the cache check so delegate
     * events can find it. A hit answers immediately and parks nothing; a miss requests caching and
     * parks the callback for the matching cache or load-failure event to answer. If two configs
     * share a screenName, the later one replaces the earlier in the location map, so the earlier
     * parked callback can only be removed by a timeout or activity teardown.
     */
    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Log.i(TAG, "Non rewarded video is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                    return;
                }
                rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    // Rewarded success carries the reward value, for example 2.5 when vc is "2.5".
                    callbacks.onSuccess(rewardValue);
                    return;
                } else {
                    Chartboost.cacheRewardedVideo(adConfig.screenName);
                    callbackMap.put(adConfig, callbacks);
                }
            } else {
                if (!adConfig.isRewarded) {
                    nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        callbacks.onSuccess(0d);
                        return;
                    } else {
                        Chartboost.cacheInterstitial(adConfig.screenName);
                        callbackMap.put(adConfig, callbacks);
                    }
                } else {
                    Log.i(TAG, "Rewarded interstitial is requested !");
                    callbacks.onFailure("Invalid Ad Config.");
                    return;
                }
            }
        } catch (Throwable e) {
            // On any throw the location entry and any parked callback are removed before failing,
            // so later delegate events for this request find nothing to answer.
            Log.e(TAG, "Fetch Ad Failed", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
            stopTimer(adConfig);
            callbacks.onFailure("Caching Failed ");
        }
    }

    /**
     * Only drops the parked callback for this config without answering it; nothing else is
     * stopped.
     */
    private void stopTimer(AdConfig adConfig) {
        Callbacks.WithSuccessAndFailure<Double, String> fetchListener = callbackMap.get(adConfig);
        if (fetchListener != null) {
            callbackMap.remove(adConfig);
        }
    }

    /**
     * Shows a cached ad immediately if the SDK has one for the location; otherwise, or for an
     * unsupported combination, the failure callback is answered. That callback is not kept, so
     * problems after the show starts reach AdManager through the delegate instead.
     */
    @Override
    public void showAd(final AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Log.i(TAG, "Show Ad Called ");
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Log.i(TAG, "Non rewarded video is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                    return;
                }
                if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    // Registers the config only when the location has none, so an earlier config
                    // stored for the same location stays the one that delegate events report.
                    if (!rewardedAdConfigMap.containsKey(adConfig.screenName)) {
                        rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    }
                    Chartboost.showRewardedVideo(adConfig.screenName);
                    return;
                } else {
                    Log.i(TAG, "No rewarded ad is currently available!!");
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                if (!adConfig.isRewarded) {
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName)) {
                            nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        }
                        Chartboost.showInterstitial(adConfig.screenName);
                        return;
                    } else {
                        Log.i(TAG, "No interstitial is currently available!!");
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                } else {
                    Log.i(TAG, "Rewarded interstitial is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                    return;
                }
            }
        } catch (Throwable e) {
            // A throw removes the location entry so later delegate events for it are ignored.
            Log.e(TAG, "Play Ad Failed", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName)) {
                    rewardedAdConfigMap.remove(adConfig.screenName);
                }
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName)) {
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
                }
            }
            requestFailed("Ad Not Available !", failureCallback);
        }
    }


    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Success carries a null campaign and registers the config as showAd does; every other path,
     * including unsupported combinations, a cache miss and a caught throw, falls through to the
     * single failure at the end.
     */
    @Override
    public void checkAdAvailability(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (adConfig.isRewarded) {
                    if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                        if (!rewardedAdConfigMap.containsKey(adConfig.screenName)) {
                            rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        }
                        callbacks.onSuccess(null);
                        return;
                    }
                }
            } else {
                if (!adConfig.isRewarded) {
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName)) {
                            nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        }
                        callbacks.onSuccess(null);
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName)) {
                    rewardedAdConfigMap.remove(adConfig.screenName);
                }
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName)) {
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
                }
            }
        }

        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are not served by this network, so every request fails.
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        String reason = "Time Out In Fetching ";
        Log.e(TAG, reason);
        // Drops the parked callback without answering it; the location entry stays, so a late
        // cache event finds no callback and reports nothing.
        callbackMap.remove(adConfig);
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // For example a rewarded config with vc "2.5" returns 2.5; non-rewarded configs return 0.
        if (adConfig.isRewarded) {
            return rewardValue;
        }
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Rejects branding, banners, rewarded interstitials and non-rewarded videos; every other
        // format and flag combination is accepted.
        if (AdFormat.BRANDING == adConfig.adFormat) return false;
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) return false;
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) return false;
        if (AdFormat.BANNER == adConfig.adFormat) return false;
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isRewardedOnlyCheck) {
        // Every campaign check passes for this network.
        return true;
    }

    /**
     * Receives SDK events by location. Each handler looks the location up in the rewarded or
     * interstitial map; for a location with no recorded config a handler does nothing beyond
     * logging and the played-flag update.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {

        @Override
        public void didCacheRewardedVideo(@Nullable String location) {
            Log.i(TAG, String.format("Chartboost: DID CACHE REWARDED VIDEO: '%s'", location != null ? location : "null"));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                Callbacks.WithSuccessAndFailure<Double, String> callback = callbackMap.get(adConfig);
                if (callback != null) {
                    // Answers the callback parked by cacheAd, then drops it so a second cache
                    // event for the location does not answer twice.
                    callback.onSuccess(rewardValue);
                    stopTimer(adConfig);
                }
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(@Nullable String location, CBError.CBImpressionError error) {
            Log.i(TAG, String.format("Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            // A parked callback means the failure ended a cache request, reported with the SDK
            // error name; without one, a recorded config is reported to AdManager as closed.
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                stopTimer(rewardedAdConfigMap.get(location));
            } else {
                if (adConfig != null) {
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                }
            }
            // The location entry is removed in both cases, so the next cacheAd or showAd has to
            // record the config again.
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didFailToLoadInPlay(final String location, CBError.CBImpressionError error) {
            Log.i(TAG, String.format("Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
            // Looks only in the rewarded map; the config is reported closed and any parked
            // callback is dropped without an answer.
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            if (callbackMap.get(adConfig) != null) {
                stopTimer(adConfig);
            }
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCloseRewardedVideo(@Nullable String location) {
            Log.i(TAG, String.format("Chartboost: DID CLOSE REWARDED VIDEO '%s'", location != null ? location : "null"));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            // Clearing the flag makes handleChartBoostBack return false without asking the SDK.
            isChartboostPlayed = false;
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCompleteRewardedVideo(@Nullable String location, int reward) {
            Log.i(TAG, String.format(Locale.US, "Chartboost: DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location != null ? location : "null", reward));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                // Completion and gratification use the configured rewardValue; the SDK's reward
                // count is only logged. The entry stays until didCloseRewardedVideo removes it.
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                if (adConfig.isRewarded) {
                    AdManager.getInstance().adGratified(adConfig, rewardValue, adNetworkInfo);
                }
            }
        }

        @Override
        public void didDisplayRewardedVideo(@Nullable String location) {
            Log.i(TAG, String.format("Chartboost: DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            }
            // Set even when no config is recorded for the location, so back presses are offered to
            // the SDK until a close or dismiss clears it.
            isChartboostPlayed = true;
        }

        @Override
        public void didCacheInterstitial(@Nullable String location) {
            Log.i(TAG, "didCacheInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null) {
                Callbacks.WithSuccessAndFailure<Double, String> callbacks = callbackMap.get(adConfig);
                if (callbacks != null) {
                    // Interstitials report a value of 0.
                    callbacks.onSuccess(0d);
                    stopTimer(adConfig);
                }
            }
        }

        @Override
        public void didFailToLoadInterstitial(@Nullable String location, CBError.CBImpressionError error) {
            Log.i(TAG, "didFailToLoadInterstitial: Location- " + location);

            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                stopTimer(adConfig);
            } else {
                if (adConfig != null) {
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                }
            }
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didDismissInterstitial(@Nullable String location) {
            Log.i(TAG, "didDismissInterstitial: Location- " + location);

            // Dismiss only reports a close, while didCloseInterstitial reports completion then
            // close; since each removes the location entry, when both fire for one location only
            // the first reaches AdManager.
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }

            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCloseInterstitial(@Nullable String location) {
            Log.i(TAG, "didCloseInterstitial: Location- " + location);

            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }

            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didDisplayInterstitial(@Nullable String location) {
            Log.i(TAG, "didDisplayInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            }
            isChartboostPlayed = true;
        }
    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "Created activity " + activity + " with launcher " + activityClassName);

        // Reinitializes the SDK for every created activity except the SDK's own impression
        // activity, using the credentials stored by initNetwork; throws are logged and swallowed
        // so they never reach the app's lifecycle.
        try {
            Log.d(TAG, "Created ChartBoost");
            if (!(activity instanceof CBImpressionActivity)) {
                chartboostInit(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "Started activity " + activity + " with launcher " + activityClassName);
        try {
            Log.d(TAG, "Started ChartBoost");
            // Start, resume, pause and stop are each forwarded to the SDK for every activity
            // except its impression activity, with throws logged and swallowed.
            if (!(activity instanceof CBImpressionActivity)) {
                Chartboost.onStart(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "Resumed activity " + activity + " with launcher " + activityClassName);

        try {
            Log.d(TAG, "Resumed ChartBoost");
            if (!(activity instanceof CBImpressionActivity)) {
                Chartboost.onResume(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "Paused activity " + activity + " with launcher " + activityClassName);

        try {
            Log.d(TAG, "Paused ChartBoost");
            if (!(activity instanceof CBImpressionActivity)) {
                Chartboost.onPause(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "Stopped activity " + activity + " with launcher " + activityClassName);

        try {
            Log.d(TAG, "Stopped ChartBoost");
            if (!(activity instanceof CBImpressionActivity)) {
                Chartboost.onStop(activity);
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "Destroyed activity " + activity + " with launcher " + activityClassName);
        try {
            // Only an activity of the class recorded in initNetwork triggers this. Clearing
            // callbackMap drops pending cache callbacks without answering them.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Destroyed ChartBoost");
                Chartboost.onDestroy(activity);
                nonRewardedAdConfigMap.clear();
                rewardedAdConfigMap.clear();
                callbackMap.clear();
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static boolean handleChartBoostBack() {
        Log.i(TAG, "Handle back press");
        // Short-circuits: the SDK is asked only while an ad is marked as displayed, and the result
        // is true only when the SDK reports it handled the press.
        return isChartboostPlayed && Chartboost.onBackPressed();
    }

    /**
     * Used by showAd for every failure it reports itself.
     */
    private void requestFailed(String failReason, Callbacks.WithOnlyFailure<String> withOnlyFailure) {
        withOnlyFailure.onFailure(failReason);
    }

    private boolean sdkEnabled() {
        try {
            // Probes by reflection the three SDK classes initNetwork needs; catching Throwable
            // also covers linkage errors, and any failure stops init before the SDK is touched.
            Class.forName("com.chartboost.sdk.Chartboost");
            Class.forName("com.chartboost.sdk.ChartboostDelegate");
            Class.forName("com.chartboost.sdk.Libraries.CBLogging");
            return true;
        } catch (Throwable tr) {
            Log.e(TAG, "Chartboost SDK not found");
            return false;
        }
    }
}
