/*
 * Adapts the HyprMX mediation SDK to the AdNetwork interface so the ad manager can cache and show
 * video ads. initNetwork reads an API token and a reward amount from the network's custom data and
 * registers a single AdListener with the SDK. cacheAd records the requesting screen and callback
 * and asks the SDK to check inventory; the listener's hyprMediateCanShowAd later answers that
 * callback. showAd plays an ad only for the screen that cached it, and only if the SDK last
 * reported an ad as available. currentScreen, isAdAvailable, isTimedOut and adConfig are shared
 * between these methods and the listener, whose display and error events clear the screen and
 * config.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.hyprmx.mediate.HyprMediate;
import com.hyprmx.mediate.HyprMediateError;
import com.hyprmx.mediate.HyprMediateListener;
import com.hyprmx.mediate.HyprMediateReward;
import com.tellalin.app.pokktsdk.util.TellalinStorage;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.Callbacks;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

@Keep
public class HyprMXNetwork implements AdNetwork {

    private static final String TAG = HyprMXNetwork.class.getName();
    /**
     * Key in the network's custom data whose value is passed to HyprMediate.initialize as the
     * token; when the key is absent the SDK is initialized with an empty token.
     */
    private static final String API_TOKEN = "apiToken";
    /**
     * Key for the reward amount; its parsed value is what getAdVC returns for rewarded configs
     * until a delivered reward overwrites it.
     */
    private static final String CURRENCY_KEY = "amount";
    private boolean isInitialized = false;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;

    /**
     * Screen name of the request currently being cached or shown; empty means no screen holds the
     * network, and while it is set cacheAd refuses other screens.
     */
    private String currentScreen = "";
    private double rewardAmount = 0.0;
    /**
     * Last availability reported by the SDK through hyprMediateCanShowAd; showAd and
     * checkAdAvailability both depend on it.
     */
    private boolean isAdAvailable = false;
    private AdListener listener;

    /**
     * One-shot guard for the cache callback: cacheAd sets it to false, and an SDK answer, a
     * timeout or a caching exception sets it to true, so each request is answered at most once.
     */
    private boolean isTimedOut = false;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    /**
     * Guarded by a class-wide lock and returns early, without initializing, if already
     * initialized, if the context is not an Activity, or if the SDK classes cannot be loaded.
     * isInitialized is set only after initialize returns, so a call that throws leaves the network
     * uninitialized and a later call tries again.
     */
    public void initNetwork(Context context, AdNetworkInfo info) {
        // Stored before the checks, so getAdNetworkInfo returns it even when initialization stops
        // early.
        adNetworkInfo = info;
        String hyprAPIToken;

        synchronized (HyprMXNetwork.class) {
            if (isInitialized) {
                Log.d(TAG, " init network already initialized!!");
                return;
            }
            if (!(context instanceof Activity)) {
                Log.d(TAG, "Init Configurations Error!. Needs Activity context");
                return;
            }
            if (!sdkEnabled()) {
                Log.d(TAG, " Init Configurations Error!");
                return;
            }

            hyprAPIToken = "";
            if (adNetworkInfo != null
                    && adNetworkInfo.getCustomData() != null
                    && adNetworkInfo.getCustomData().containsKey(API_TOKEN)) {
                hyprAPIToken = adNetworkInfo.getCustomData().get(API_TOKEN);
                if (adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
                        // A non-numeric amount is logged and rewardAmount keeps its value,
                        // initially 0.0.
                        rewardAmount = Double.parseDouble(adNetworkInfo.getCustomData().get(CURRENCY_KEY));

                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse amount", e);
                    }
                }
            } else {
                Log.e(TAG, "Init Configurations Error !");
            }

            // Uses the user id from the ad manager; when that is empty or null, the advertising id
            // kept in local storage is used instead.
            String hyprUserId = AdManager.getInstance().getThirdPartyUserId();

            if (TextUtils.isEmpty(hyprUserId)) {
                hyprUserId = TellalinStorage.getStore(context).getAdId();
            }

            try {
                // cacheAd later hands each config to this same listener instance.
                listener = new AdListener();
                HyprMediate.getInstance().initialize((Activity) context, hyprAPIToken, hyprUserId, listener);
                isInitialized = true;
            } catch (Throwable e) {
                Log.e(TAG, "SDK Init Error!");
            }
        }
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Only one screen caches at a time. A request from another screen while currentScreen is set
     * fails at once; otherwise the screen and callback are stored and an inventory check starts,
     * whose result arrives asynchronously in hyprMediateCanShowAd. For example, with currentScreen
     * "home", a request for "HOME" passes because the comparison ignores case, while one for
     * "level" fails.
     */
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Log.i(TAG, "Cache Ad Called");

        try {
            if ((currentScreen.length() != 0) && !currentScreen.equalsIgnoreCase(config.screenName)) {
                callbacks.onFailure("Ad Caching Failed !");
                return;
            }

            // The first config is cloned and kept until a close, an error, a timeout or a failure
            // clears it.
            if (adConfig == null) {
                adConfig = config.clone();
            }

            currentScreen = config.screenName;
            callback = callbacks;

            HyprMediate.getInstance().checkInventory();
            listener.setAdConfig(config);
            // Re-arms the one-shot guard so the listener's next availability report reaches the
            // stored callback.
            isTimedOut = false;

        } catch (Throwable e) {
            // On any failure the screen and config are released, and the guard is set so that a
            // late availability report does not also call the failed callback.
            adConfig = null;
            currentScreen = "";
            isTimedOut = true;
            Log.e(TAG, e.getLocalizedMessage());
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Plays only when the request comes from the screen that cached and the SDK last reported an
     * ad; every other path fails through requestFailed, which also drops adConfig. After a
     * successful start, display progress is reported through the listener, not here.
     */
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {

        Log.i(TAG, "Play Ad Called");

        try {
            if (currentScreen.length() != 0 && currentScreen.equalsIgnoreCase(config.screenName)) {

                if (adConfig == null) {
                    adConfig = config.clone();
                }

                if (isAdAvailable) {
                    HyprMediate.getInstance().showAd();
                } else {
                    Log.i(TAG, "Rewarded Ad is currently not available!!");
                    // Clearing the screen lets another screen cache after a show that found no ad.
                    currentScreen = "";
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            currentScreen = "";
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        adConfig = null;
        failureCallback.onFailure(msg);
    }

    /**
     * Interstitial requests are rejected. Success, with no campaign, needs the same screen and a
     * positive availability report; any other case, including an exception, falls through to the
     * failure at the end.
     */
    public void checkAdAvailability(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        try {
            if (AdFormat.INTERSTITIAL == config.adFormat) {
                callbacks.onFailure("Interstitial is not supported.");
                return;
            }
            if (currentScreen.length() != 0 && currentScreen.equalsIgnoreCase(config.screenName) && isAdAvailable) {
                callbacks.onSuccess(null);
                return;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to find availability", e);
        }
        callbacks.onFailure("Ad Not Available");
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Setting the guard stops hyprMediateCanShowAd from calling the pending cache callback;
     * currentScreen is left unchanged.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {
        isTimedOut = true;
        String reason = "Time Out In Fetching Ad";
        this.adConfig = null;
        Log.e(TAG, reason);
    }

    /**
     * Rewarded configs get the amount from custom data, or the most recently delivered reward; all
     * other configs get 0.
     */
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return rewardAmount;
        } else {
            return 0;
        }
    }

    @Override
    public boolean supportsAdConfig(AdConfig config) {
        return (AdFormat.VIDEO == config.adFormat);
    }

    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean verifyCached) {
        return true;
    }

    public boolean isTellalinNetwork() {
        return false;
    }

    /**
     * Loads the SDK's classes by name, so a missing library returns false instead of failing with
     * a class-loading error during init.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.hyprmx.mediate.HyprMediate");
            Class.forName("com.hyprmx.mediate.HyprMediateListener");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, " SDK not found");
            return false;
        }
    }

    /**
     * Receives the SDK's events and, as an inner class, writes the outer network's shared state.
     * config is the one from the latest cacheAd, and it is what every AdManager notification
     * reports.
     */
    private class AdListener implements HyprMediateListener {

        private AdConfig config;

        AdListener() {
        }

        /**
         * Availability is recorded on every report, but the cache callback is answered only for
         * the first report after cacheAd. For example, after a timeout the guard is already true,
         * so the report only updates isAdAvailable.
         */
        @Override
        public void hyprMediateCanShowAd(boolean available) {
            isAdAvailable = available;
            if (!isTimedOut) {
                isTimedOut = true;
                if (callback != null) {
                    if (isAdAvailable) {
                        callback.onSuccess(rewardAmount);
                    } else {
                        callback.onFailure("No Ad Available");
                    }
                }
            }
        }

        /**
         * A reward is forwarded only for rewarded configs, and the delivered amount replaces
         * rewardAmount, so later getAdVC calls return that amount.
         */
        @Override
        public void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward) {
            Log.d(TAG, "Ad Rewarded");
            if (config.isRewarded) {
                rewardAmount = hyprMediateReward.virtualCurrencyAmount();
                AdManager.getInstance().adGratified(config, rewardAmount, adNetworkInfo);
            }
        }

        /**
         * An error is reported as a close and resets screen, availability and config, freeing the
         * network for a new cacheAd.
         */
        @Override
        public void hyprMediateErrorOccurred(HyprMediateError hyprMediateError) {
            Log.d(TAG, "Ad Closed : Error");
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            currentScreen = "";
            isAdAvailable = false;
            adConfig = null;
        }

        @Override
        public void hyprMediateStartedDisplaying() {
            Log.d(TAG, "Ad Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        /**
         * Reports completion before the close, then frees the screen and config; isAdAvailable is
         * not reset here.
         */
        @Override
        public void hyprMediateFinishedDisplaying() {
            Log.d(TAG, "Ad Closed");
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            currentScreen = "";
            adConfig = null;
        }

        public void setAdConfig(AdConfig adConfig) {
            this.config = adConfig;
        }
    }
}
